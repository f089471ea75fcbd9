package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;

import com.raltatia.datacollection.App;

import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;

/**
 * Keeps the application context for the classes that have none of their own. Once the terms are
 * accepted, every later start of the process starts the data collection SDK again.
 */
public class Application extends android.app.Application {
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The SDK stores through App.context also while collection is off: a graded experience is
        // then stored, and goes out with a later report once collection is on.
        App.context = this;
        if (AppPreferences.isDataCollectionEnabled()) {
            SystemUtils.startSdkAsync(this);
        }
    }

    public static Context getAppContext() {
        return instance;
    }
}
