package com.raltatia.datacollection.measurements.base;

import android.content.SharedPreferences;

import com.raltatia.datacollection.util.Prefs;

/**
 * A measurement of the network traffic; routines run it only where
 * {@link com.raltatia.datacollection.util.Utils#isSupportedOnN} allows.
 */
public abstract class NetworkMeasurement extends MeasurementTask {

    /**
     * The change of a counter since the previous run, kept in the SDK preferences under the
     * column's name; null on the first run, for a missing counter and when the counter went back,
     * as after a reboot.
     */
    protected static Long delta(String name, Long total) {
        SharedPreferences prefs = Prefs.getPreferences();
        long previous = prefs.getLong("last_" + name, -1L);
        if (total == null) {
            return null;
        }
        prefs.edit().putLong("last_" + name, total).apply();
        return previous < 0 || total < previous ? null : total - previous;
    }
}
