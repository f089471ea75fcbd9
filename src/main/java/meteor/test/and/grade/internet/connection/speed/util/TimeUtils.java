/*
 * Formats how long ago a time was, and names fixed time periods by their length in milliseconds.
 */
package meteor.test.and.grade.internet.connection.speed.util;

import android.text.format.DateUtils;

/**
 * Periods of time and their lengths.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * How long ago a time was, as "5 minutes ago".
     */
    public static String formatRelativeTime(long timestamp) {
        // The minimum resolution is a minute, so times under a minute are not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public enum TimePeriod {
        HOUR(DateUtils.HOUR_IN_MILLIS),
        DAY(DateUtils.DAY_IN_MILLIS),
        WEEK(DateUtils.WEEK_IN_MILLIS),
        /**
         * A month is a fixed 30 days and three months are 90 days, not calendar months.
         */
        MONTH(30 * DateUtils.DAY_IN_MILLIS),
        THREE_MONTHS(90 * DateUtils.DAY_IN_MILLIS),
        /**
         * All time uses the largest long as its length.
         */
        ALL_TIME(Long.MAX_VALUE);

        public final long durationMillis;

        TimePeriod(long durationMillis) {
            this.durationMillis = durationMillis;
        }
    }
}
