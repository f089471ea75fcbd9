package com.raltatia.datacollection.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltatia.datacollection.App;

/**
 * The SDK's own shared preferences, opened from {@link App#context}.
 */
public final class Prefs {

    public static final String NAME = "com.raltatia.datacollection";

    /**
     * The single instance, created when first read.
     */
    public static final class Instance {
        public static final Prefs INSTANCE = new Prefs();
    }

    private Prefs() {
    }

    public SharedPreferences prefs() {
        return App.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return Instance.INSTANCE.prefs();
    }

    /**
     * The sending preference used while the user has chosen none: 0 sends on Wi-Fi only.
     */
    public static int getDefaultSendingPreference() {
        return 0;
    }
}
