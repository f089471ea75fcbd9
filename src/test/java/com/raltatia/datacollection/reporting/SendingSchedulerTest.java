/*
 * Checks SendingScheduler.shouldSend, called with the last send time, an interval and a maximum,
 * on a connected Wi-Fi network while the device is plugged in and while it is unplugged. One hour
 * ago is too soon against a 3-hour interval. After half of the 24-hour window has passed, power is
 * no longer required, and after the full window the send goes ahead regardless.
 */
package com.raltatia.datacollection.reporting;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.raltatia.datacollection.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendingSchedulerTest {

    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * A sticky broadcast stays available, so the scheduler's later read of the battery state sees
     * this plug value.
     */
    private static void plug(int plugged) {
        App.context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Nothing before the interval, the conditions inside the window, anything past the maximum. */
    @Test
    public void shouldSendWidensWithTime() {
        App.context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        plug(BatteryManager.BATTERY_PLUGGED_AC);
        SendingScheduler scheduler = SendingScheduler.getInstance();
        long now = System.currentTimeMillis();

        // Half an hour since the last send is under the 1-hour interval, so nothing is sent even
        // with Wi-Fi and power.
        assertFalse(scheduler.shouldSend(now - HOUR / 2, HOUR, 24 * HOUR));
        assertTrue(scheduler.shouldSend(now - 2 * HOUR, HOUR, 24 * HOUR));
        // A back-off added to the interval holds the same send back.
        assertFalse(scheduler.shouldSend(now - 2 * HOUR, 3 * HOUR, 24 * HOUR));

        plug(0);
        // Unplugged, 2 hours falls short of half the 24-hour window, so the missing power blocks
        // the send.
        assertFalse(scheduler.shouldSend(now - 2 * HOUR, HOUR, 24 * HOUR));
        // Past half the window the power requirement is dropped, for that send alone.
        assertTrue(scheduler.shouldSend(now - 20 * HOUR, HOUR, 24 * HOUR));
        // The same 2-hour case fails again, so the earlier relaxation did not stick.
        assertFalse(scheduler.shouldSend(now - 2 * HOUR, HOUR, 24 * HOUR));
        // 25 hours is past the 24-hour maximum.
        assertTrue(scheduler.shouldSend(now - 25 * HOUR, HOUR, 24 * HOUR));
    }
}
