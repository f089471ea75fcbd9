package com.raltatia.datacollection.reporting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what happened to the last report of each source and widens the sending interval after a
 * failed report.
 */
public final class ReportStats {

    /**
     * The back-off after the first failure, doubled for each further one up to the maximum.
     */
    static final long FIRST_BACKOFF_MILLIS = 60 * 1000L;
    static final long MAX_BACKOFF_MILLIS = 24 * 60 * 60 * 1000L;

    private static final Map<String, ReportContext> lastReports = new HashMap<>();

    /**
     * The last finished report of the source, or null.
     */
    public static synchronized ReportContext getLastReport(String sourceId) {
        return lastReports.get(sourceId);
    }

    /**
     * Metadata of one report: its rows, size, timing and outcome.
     */
    public static final class ReportContext {

        public ReportSender.SendTrigger trigger;
        public long startTime;
        public String sourceId;
        public long bytes;
        public final List<Integer> counts = new ArrayList<>();
        public int responseCode = -1;
        public long durationMillis;
        public int rowCount;
        public long firstId;
        public long lastId;
        public long firstTime;
        public long lastTime;
        public boolean failed;

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            failed = responseCode < 200 || responseCode >= 300;
        }

        public void onError() {
            failed = true;
        }

        /**
         * Records the report; a failure widens the back-off, a success clears it.
         */
        public void onFinished() {
            if (failed || responseCode == -1) {
                SendingScheduler.backoffMillis = SendingScheduler.backoffMillis == 0 ? FIRST_BACKOFF_MILLIS
                        : Math.min(SendingScheduler.backoffMillis * 2, MAX_BACKOFF_MILLIS);
            } else {
                SendingScheduler.backoffMillis = 0;
            }
            synchronized (ReportStats.class) {
                lastReports.put(sourceId, this);
            }
        }
    }
}
