package com.raltatia.datacollection.measurements.throughput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunnerTest {
    private HttpServer server;
    private String base;
    private final List<String> reports = new CopyOnWriteArrayList<>();

    /**
     * A server that answers latency requests and serves a paced download, and has no upload.
     */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latency", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/download", exchange -> {
            // Eight chunks 50 ms apart, so the download outlasts a sample step on any machine.
            exchange.sendResponseHeaders(200, 65536);
            for (int i = 0; i < 8; i++) {
                exchange.getResponseBody().write(new byte[8192]);
                exchange.getResponseBody().flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void record(SpeedTestRunner.Phase phase) {
        reports.add(phase + (phase.failed ? " failed" : ""));
    }

    /**
     * A failed upload stage is marked and reported, and the test still completes with its ping
     * and download and no upload speed.
     */
    @Test
    public void failedUploadStageStillCompletes() {
        SpeedTestResult result = new SpeedTestResult();
        boolean completed = new SpeedTestRunner(result, (r, phase) -> record(phase)).run(base);
        assertTrue(completed);
        assertEquals("JUST_COMPLETED", reports.get(reports.size() - 1));
        assertTrue(reports.toString(), reports.contains("UL_PREPARING failed") || reports.contains("UL_RUNNING failed"));
        assertFalse(reports.toString(), reports.toString().contains("DL_RUNNING failed"));
        assertTrue(result.bestLatency() > 0);
        assertTrue(result.downloadSpeedTrimmed() > 0);
        assertEquals(-1L, result.uploadSpeed());
    }

    /**
     * The static stop ends a running test: nothing more is reported and it does not complete.
     */
    @Test
    public void stopEndsTheRunWithoutCompleting() {
        SpeedTestResult result = new SpeedTestResult();
        boolean completed = new SpeedTestRunner(result, (r, phase) -> {
            record(phase);
            SpeedTestRunner.stop();
        }).run(base);
        assertFalse(completed);
        assertEquals("[PING_RUNNING]", reports.toString());
    }
}
