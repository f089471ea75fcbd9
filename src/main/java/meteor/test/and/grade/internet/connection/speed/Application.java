package meteor.test.and.grade.internet.connection.speed;

import android.content.Context;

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
        if (AppPreferences.isDataCollectionEnabled()) {
            SystemUtils.startSdkAsync(this);
        }
    }

    public static Context getAppContext() {
        return instance;
    }
}
