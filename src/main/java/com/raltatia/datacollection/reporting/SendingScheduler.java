package com.raltatia.datacollection.reporting;

import com.raltatia.datacollection.util.Prefs;
import com.raltatia.datacollection.measurements.MeasurementType.ReportType;
import com.raltatia.datacollection.schedules.ScheduleCondition;
import com.raltatia.datacollection.schedules.ScheduleCondition.ConditionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides when data is sent and which URL it is sent to.
 */
public final class SendingScheduler
{

    /**
     * The conditions that must be satisfied so that the data is sent.
     */
    private final List<ConditionType> conditions;
    public static long lastUpdate;
    public static long backoffMillis = 0;
    SendingPreference preference;

    public static boolean isReportable(ReportType reportType)
    {
        return reportType == ReportType.CORE_X_SPEED ||
                reportType == ReportType.CORE_X_REPORT ||
                reportType == ReportType.CORE_X_NETFLIX_MEDIA_PLAYER_VIDEOTEST ||
                reportType == ReportType.CORE_X_YOUTUBE_MEDIA_PLAYER_VIDEOTEST ||
                reportType == ReportType.CORE_X_RALTATIA_MEDIA_PLAYER_VIDEOTEST ||
                reportType == ReportType.CORE_X_FACEBOOK_MEDIA_PLAYER_VIDEOTEST ||
                reportType == ReportType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST ||
                reportType == ReportType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST;
    }

    /**
     * Checks whether an overdue report should be sent. To determine this, a target interval is
     * evaluated that increases as time progresses.
     *
     * @param previousSend the time, in milliseconds, of the previous send.
     * @param initialInterval the target interval time.
     * @param maximumInterval the maximum interval, at which point data will be always sent no
     *                    matter what conditions are being satisfied.
     *
     * @return whether sending should proceed or not.
     */
    public final boolean shouldSend(
            final long previousSend,
            final long initialInterval,
            final long maximumInterval)
    {
        final long currentTime = System.currentTimeMillis();
        // Before previousSend plus initialInterval nothing is sent.
        final boolean initialIntervalSatisfied = previousSend + initialInterval <= currentTime;
        if (initialIntervalSatisfied)
        {
            // Past previousSend plus maximumInterval the method returns true without checking any
            // condition.
            final boolean maximumIntervalSatisfied =
                    previousSend + maximumInterval < currentTime;
            // Reduce the expected number of conditions as time goes by, until all conditions are
            // cleared.
            if (!maximumIntervalSatisfied)
            {
                // A copy, so conditions dropped for this overdue send are back for the next one.
                final List<ConditionType> conditions = new ArrayList<>(this.conditions);
                long threshold = previousSend + initialInterval;
                long step = (conditions.size() > 0) ? (maximumInterval - initialInterval) / conditions.size() : 0L;
                while (conditions.size() > 0)
                {
                    threshold += step;
                    if (currentTime > threshold) {
                        conditions.remove(conditions.size() -1);
                    }
                    else {
                        break;
                    }
                }
                // Preference 0 requires Wi-Fi and 1 drops that requirement; any other value leaves
                // the list unchanged. Only this call's copy changes.
                if(this.preference.getPreference() == 0 && !conditions.contains(ConditionType.WIFI_CONNECTED)) {
                    conditions.add(ConditionType.WIFI_CONNECTED);
                }
                else if(this.preference.getPreference() == 1 && conditions.contains(ConditionType.WIFI_CONNECTED)) {
                    conditions.remove(ConditionType.WIFI_CONNECTED);
                }
                // Every remaining condition must hold; an empty list sends at once.
                for (final ConditionType condition : conditions)
                {
                    // Stop at the first condition that is not satisfied.
                    final boolean satisfied;
                    satisfied = ScheduleCondition.isSatisfied(condition);
                    if (satisfied)
                    {
                        continue;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Generates the URL for the {@code type} requested.
     *
     * @param type the type of report to send.
     * @return the URL for the {@code type}.
     */
    static String buildUrl(final ReportType type)
    {
        // Types not listed keep an empty suffix, so the bare base path is returned.
        String suffix = "";
        switch(type) {
            case DAILY:
                suffix = "daily";
                break;
            case CORE:
                suffix = "core";
                break;
            case CORE_SESSION:
                suffix = "session";
                break;
            case CORE_X_REPORT:
                suffix = "report";
                break;
            case CORE_X_WIFISCAN:
                suffix = "wifiscan";
                break;
            case CORE_X_SPEED:
                suffix = "speed";
                break;
            case CORE_X_NETFLIX_MEDIA_PLAYER_VIDEOTEST:
            case CORE_X_YOUTUBE_MEDIA_PLAYER_VIDEOTEST:
            case CORE_X_RALTATIA_MEDIA_PLAYER_VIDEOTEST:
            case CORE_X_FACEBOOK_MEDIA_PLAYER_VIDEOTEST:
            case CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST:
            case CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST:
                suffix = "video";
                break;
        }
        return Prefs.getPreferences().getString("data_api_url", "https://data-api.example/android/v3/") + suffix;
    }

    /**
     * The instance is created on the first getInstance() call, and class initialisation makes that
     * creation thread-safe.
     */
    private static final class InstanceHolder
    {
        public static final SendingScheduler INSTANCE = new SendingScheduler();

    }

    public final static class SendingPreference {

        private int preference = -1;

        /**
         * Cached after the first read; -1 in preferences means unset and falls back to the
         * default.
         */
        public final int getPreference() {
            if(preference < 0) {
                preference = Prefs.getPreferences().getInt("sending_preference", -1);
                if(preference == -1) {
                    preference = Prefs.getDefaultSendingPreference();
                }
            }
            return preference;
        }
    }

    public static SendingScheduler getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Both Wi-Fi and power start as required conditions.
     */
    private SendingScheduler()
    {
        conditions = new ArrayList<>();
        conditions.add(ConditionType.WIFI_CONNECTED);
        conditions.add(ConditionType.POWER_CONNECTED);
        preference = new SendingPreference();
    }
}
