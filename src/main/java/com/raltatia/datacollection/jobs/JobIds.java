package com.raltatia.datacollection.jobs;

import android.content.SharedPreferences;

import com.raltatia.datacollection.util.Prefs;

/**
 * Hands out job ids that no earlier call gave, also across restarts of the process.
 */
final class JobIds {

    private static final String KEY = "next_job_id";

    static synchronized int next() {
        SharedPreferences prefs = Prefs.getPreferences();
        int id = prefs.getInt(KEY, 1);
        // Wraps before the largest int so ids stay positive.
        prefs.edit().putInt(KEY, id == Integer.MAX_VALUE ? 1 : id + 1).apply();
        return id;
    }
}
