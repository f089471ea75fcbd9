/*
 * Robolectric test that reading a row back through SpeedDatabase.getById turns the stored Wi-Fi
 * address int into dotted text and takes the smallest of the five latency medians as
 * medianLatency.
 */
package meteor.test.and.grade.internet.connection.speed.results;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;


import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestResultTest {
    @Test
    public void readsWifiAddressAndSmallestLatencyMedian() throws Exception {
        Singletons.forget();
        SpeedDatabase.getInstance();
        ContentValues values = new ContentValues();
        // 192.168.1.200 as Android stores it: first octet in the lowest byte, the top byte negative
        values.put("WF_IP", 0xC801A8C0);
        // Sorted, these are 25, 33, 40, 60, 90. Expecting 25 rather than the middle value 40 shows
        // the smallest median is used.
        long[] medians = {40, 25, 60, 33, 90};
        for (int i = 0; i < medians.length; i++) {
            values.put("SP_HTTP_LAT_" + i + "_MEDIAN", medians[i]);
        }
        // Only these columns are set; the rest of the row keeps its defaults.
        long id = SpeedDatabase.database.insert("speed", null, values);

        TestResult result = SpeedDatabase.getById(id);
        assertEquals("192.168.1.200", result.wifiIp);
        assertEquals(25, result.medianLatency);
    }
}
