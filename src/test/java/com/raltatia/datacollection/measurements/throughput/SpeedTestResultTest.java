package com.raltatia.datacollection.measurements.throughput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestResultTest {

    /**
     * Step rates from cumulative sizes and times (a repeated time keeps the earlier baseline), then
     * a 10 % trimmed mean that drops the slowest and the fastest step.
     */
    @Test
    public void downloadSpeedIsTrimmedMeanOfStepRates() {
        SpeedTestResult result = new SpeedTestResult();
        long[] times = {100, 200, 300, 300, 400, 500, 600, 700, 800, 900, 1000};
        long[] bytes = {1000, 2000, 3000, 3100, 4100, 4110, 9110, 10110, 11110, 12110, 13110};
        for (int i = 0; i < times.length; i++) {
            result.recordDownloadSize(bytes[i]);
            result.recordDownloadTime(times[i]);
        }
        // Rates in bytes/ms: 10, 10, 10, 11 (1100 bytes over 100 ms), 10, 0.1, 50, 10, 10, 10, 10;
        // without 0.1 and 50 the mean is 91 / 9, times 8 gives kbit/s.
        assertEquals(81L, result.downloadSpeedTrimmed());
    }

    /**
     * Upload needs over 3 samples; 4 to 9 give bytes over time; the lists read follow the monitor
     * type.
     */
    @Test
    public void uploadSpeedFollowsSampleCountAndMonitorType() {
        SpeedTestResult result = new SpeedTestResult();
        result.monitorType = SpeedTestResult.MonitorType.SENT_TO_BUFFER_OR_REC_FROM_BUFFER;
        for (int i = 1; i <= 3; i++) {
            result.recordUploadSizeBuff(1000L * i);
            result.recordUploadTimeBuff(100L * i);
        }
        assertEquals(-1L, result.uploadSpeed());
        result.recordUploadSizeBuff(5000L);
        result.recordUploadTimeBuff(400L);
        assertEquals(5000L * 8 / 400, result.uploadSpeed());
        result.monitorType = SpeedTestResult.MonitorType.OS_TRAFFIC;
        assertEquals(-1L, result.uploadSpeed());
    }

    /**
     * The ping is the smallest positive per-server median; a server whose median is a failed
     * sample doesn't count, and no such server gives -1.
     */
    @Test
    public void bestLatencyIsSmallestPositiveMedian() {
        SpeedTestResult result = new SpeedTestResult();
        result.servers = new ArrayList<>(Arrays.asList(server(-1f, -1f, -1f, 5f, 6f),
                server(40f, 1000f, 41f, 39f, 42f), server(45f, 44f, 46f, 47f)));
        assertEquals(41, result.bestLatency());
        result.servers = new ArrayList<>(Arrays.asList(server(-1f, -1f)));
        assertEquals(-1, result.bestLatency());
    }

    /** Numbered latency columns are empty without a server list; only failed samples give MIN -1. */
    @Test
    public void latencyColumnsOfMissingOrFailedServers() {
        SpeedTestResult result = new SpeedTestResult();
        assertNull(result.fillValues(new ContentValues()).getAsInteger("SP_HTTP_LAT_0_MIN"));
        result.servers = new ArrayList<>(Arrays.asList(server(-1f, -1f)));
        assertEquals(Integer.valueOf(-1), result.fillValues(new ContentValues()).getAsInteger("SP_HTTP_LAT_0_MIN"));
    }

    private static SpeedTestResult.ServerSample server(Float... samples) {
        SpeedTestResult.ServerSample server = new SpeedTestResult.ServerSample();
        server.samples.addAll(Arrays.asList(samples));
        return server;
    }
}
