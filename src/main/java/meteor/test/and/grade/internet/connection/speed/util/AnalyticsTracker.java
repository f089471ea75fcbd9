/*
 * Sends screen views and events to Google Analytics through one shared tracker. The tracker is
 * made when the class is first loaded, from the application context.
 */
package meteor.test.and.grade.internet.connection.speed.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import meteor.test.and.grade.internet.connection.speed.Application;

/**
 * Sends the app's screen views and events to analytics, through one tracker of the app.
 */
public final class AnalyticsTracker {
    /**
     * Created eagerly, so Application.getAppContext() must already give a context the first time
     * this class is used.
     */
    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker(Application.getAppContext());

    public final GoogleAnalytics globalTracker;
    private final Tracker tracker;

    private AnalyticsTracker(Context context) {
        globalTracker = GoogleAnalytics.getInstance(context);
        // The tracker is keyed by the app's package name.
        tracker = globalTracker.newTracker(context.getPackageName());
    }

    public void sendScreen(String screenName) {
        // The screen name stays set on the tracker, so later hits also carry it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * A negative value means the event has none.
     */
    public void sendEvent(String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action).setLabel(label);
        // Zero is a real value and is sent. Only a negative value leaves the event without one.
        if (value >= 0) {
            builder.setValue(value);
        }
        tracker.send(builder.build());
    }
}
