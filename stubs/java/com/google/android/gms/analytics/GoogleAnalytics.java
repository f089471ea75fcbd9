// Stand-in for Google Analytics (stubs/): no hits leave the device; trackers queue them and
// dispatchLocalHits writes them to the log.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<>();
    private final List<Map<String, String>> localHits = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** The app offers no analytics opt-out. */
    public boolean getAppOptOut() {
        return false;
    }

    /** Sends a screen view of the activity on every tracker. */
    public void reportActivityStart(Activity activity) {
        List<Tracker> all;
        synchronized (this) {
            all = new ArrayList<>(trackers);
        }
        for (Tracker tracker : all) {
            tracker.setScreenName(activity.getClass().getSimpleName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /** Writes the queued hits to the log and empties the queue. */
    public void dispatchLocalHits() {
        List<Map<String, String>> hits;
        synchronized (this) {
            hits = new ArrayList<>(localHits);
            localHits.clear();
        }
        for (Map<String, String> hit : hits) {
            Log.d(TAG, hit.toString());
        }
    }

    synchronized void queue(Map<String, String> hit) {
        localHits.add(hit);
    }
}
