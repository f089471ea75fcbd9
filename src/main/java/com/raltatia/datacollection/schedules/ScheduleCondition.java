/*
 * Checks on demand whether the device is on Wi-Fi now or charging, reading current system state on
 * each call; App.context must be set first.
 */
package com.raltatia.datacollection.schedules;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.raltatia.datacollection.App;

/**
 * Conditions of the device that a schedule can wait for.
 */
public final class ScheduleCondition {

    public enum ConditionType {
        WIFI_CONNECTED,
        POWER_CONNECTED,
        EMPTY
    }

    /**
     * Whether the device meets the condition now. EMPTY always holds.
     */
    public static boolean isSatisfied(ConditionType condition) {
        switch (condition) {
            case WIFI_CONNECTED:
                // Holds only when an active network exists, is connected and is Wi-Fi; a missing
                // connectivity service counts as not connected.
                ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            case POWER_CONNECTED:
                // With a null receiver this returns the sticky battery broadcast without
                // registering anything; EXTRA_PLUGGED is 0 on battery, so any nonzero plug type
                // counts.
                Intent battery = App.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            default:
                return true;
        }
    }
}
