package com.raltatia.datacollection.configuration;

import android.content.SharedPreferences;

import com.raltatia.datacollection.measurements.device.DeviceInfo;
import com.raltatia.datacollection.util.Prefs;

/**
 * The SDK's configuration, kept in its preferences.
 */
public final class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    public final Config config = new Config();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The configuration values; each is read from the SDK preferences under its key.
     */
    public static final class Config {

        private static SharedPreferences prefs() {
            return Prefs.getPreferences();
        }

        public String getCohortId() {
            return prefs().getString("cohort_id", null);
        }

        public Integer getConfigRevision() {
            return prefs().contains("config_revision") ? prefs().getInt("config_revision", 0) : null;
        }

        public Integer getConfigId() {
            return prefs().contains("config_id") ? prefs().getInt("config_id", 0) : null;
        }

        public boolean isJobSchedulingAllowed() {
            return prefs().getBoolean("job_scheduling_allowed", true);
        }

        /**
         * Core collection is on while the SDK has a collection speed.
         */
        public boolean isCoreEnabled() {
            return DeviceInfo.getRunSpeed() > 0;
        }

        public boolean isSpeedWifiEnabled() {
            return prefs().getBoolean("speed_wifi_enabled", true);
        }

        public boolean isSpeedCellEnabled() {
            return prefs().getBoolean("speed_cell_enabled", true);
        }
    }
}
