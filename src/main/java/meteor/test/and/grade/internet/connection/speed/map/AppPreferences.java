/*
 * Reads and writes the app's settings in the default SharedPreferences of the application context.
 * Each getter reads one key with a fixed default, so a fresh install sees the monster, the tips
 * and both swipe options on, and the other switches off. Each setter writes one key and commits
 * it. Boolean flags are only ever set to true here, and allDialogsShown checks the main-screen
 * ones together. Stored ints become enum values through fromId or fromValue, which fall back to a
 * default constant for any unknown number.
 */
package meteor.test.and.grade.internet.connection.speed.map;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import meteor.test.and.grade.internet.connection.speed.Application;

/**
 * The app's own settings and the monster's dialog flags, kept in the default shared preferences.
 * Every member is static; getInstance() hands out the one object for callers that go through it.
 */
public class AppPreferences {
    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static AppPreferences instance;

    /**
     * The flags of the tips on the main screen. The "all set" dialog waits for all of them.
     */
    private static final String[] MAIN_SCREEN_DIALOGS = {
            "pref_monster_dialog_welcome",
            "pref_monster_dialog_run_speedtest",
            "pref_monster_dialog_apps",
            "pref_monster_dialog_dashboard",
            "pref_monster_dialog_history"
    };

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    public static SharedPreferences getPreferences() {
        // Looked up on each call rather than cached, through the application context, so every
        // caller reaches the same store.
        return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
    }

    public static boolean getFlag(String flag) {
        // A flag that was never written reads as false.
        return getPreferences().getBoolean(flag, false);
    }

    public static void setFlag(String flag) {
        // commit writes to storage before returning.
        getPreferences().edit().putBoolean(flag, true).commit();
    }

    public static boolean allDialogsShown() {
        // Stops at the first unset flag; all five must be true for the result to be true.
        for (String flag : MAIN_SCREEN_DIALOGS) {
            if (!getFlag(flag)) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowTips() {
        // Defaults to true, unlike getFlag, so tips show until disableTips stores false.
        return getPreferences().getBoolean("pref_monster_tips", true);
    }

    public static void disableTips() {
        getPreferences().edit().putBoolean("pref_monster_tips", false).commit();
    }

    public static void setDialogRated() {
        // Goes through setFlag, so getFlag on the same key reads it back; it is not one of the
        // main-screen flags that allDialogsShown checks.
        setFlag("pref_monster_dialog_rated");
    }

    public static boolean isMonsterEnabled() {
        return getPreferences().getBoolean("pref_monster_enabled", true);
    }

    public static void setMonsterEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("pref_monster_enabled", enabled).commit();
    }

    public static boolean isHolidaysMode() {
        return getPreferences().getBoolean("pref_holidays_mode", false);
    }

    public static boolean isMeteoricExperienceOn() {
        return getPreferences().getBoolean("pref_meteoric_experience", false);
    }

    public static void setMeteoricExperienceOn(boolean on) {
        getPreferences().edit().putBoolean("pref_meteoric_experience", on).commit();
    }

    public static boolean isSwipeTabsEnabled() {
        return getPreferences().getBoolean("pref_swipe_tabs", true);
    }

    public static boolean isSwipeMenuEnabled() {
        return getPreferences().getBoolean("pref_swipe_menu", true);
    }

    public static boolean isColorBlindModeOn() {
        return getPreferences().getBoolean("pref_is_color_blind_mode_on", false);
    }

    public static ColorTheme getSelectedTheme() {
        // An id that matches no theme comes back as DEFAULT through fromId.
        return ColorTheme.fromId(getPreferences().getInt("pref_selected_theme", ColorTheme.DEFAULT.id));
    }

    public static void setSelectedTheme(ColorTheme theme) {
        getPreferences().edit().putInt("pref_selected_theme", theme.id).commit();
    }

    public static boolean isDataCollectionEnabled() {
        return getPreferences().getBoolean("pref_data_collection_enabled", false);
    }

    public static void setDataCollectionEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("pref_data_collection_enabled", enabled).commit();
    }

    public static DataCollectionFrequency getDataCollectionFrequency() {
        // Stores the slider position, not runSpeed; for example, a stored 2 returns HIGH, which
        // hands the SDK runSpeed 3.
        return DataCollectionFrequency.fromValue(getPreferences().getInt("pref_data_collection_frequency", DataCollectionFrequency.NORMAL.value));
    }

    public static MapFilter getMapFilter() {
        return MapFilter.fromId(getPreferences().getInt("pref_map_filter", MapFilter.ALL.id));
    }

    /**
     * The results the map shows; id is the stored value.
     */
    public enum MapFilter {
        ALL(0), BEST(1), WORST(2);

        public final int id;

        MapFilter(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the three values; an unknown id, such as 7, yields ALL.
         */
        static MapFilter fromId(int id) {
            for (MapFilter filter : values()) {
                if (filter.id == id) {
                    return filter;
                }
            }
            return ALL;
        }
    }

    /**
     * How often the SDK collects. value is the position on the settings slider and the stored
     * value; runSpeed is the collection speed the SDK is given.
     */
    public enum DataCollectionFrequency {
        /**
         * runSpeed is value plus one for each constant: LOW maps 0 to 1, NORMAL 1 to 2, HIGH 2 to
         * 3.
         */
        LOW(0, 1), NORMAL(1, 2), HIGH(2, 3);

        public final int value;
        public final int runSpeed;

        DataCollectionFrequency(int value, int runSpeed) {
            this.value = value;
            this.runSpeed = runSpeed;
        }

        public static DataCollectionFrequency fromValue(int value) {
            for (DataCollectionFrequency frequency : values()) {
                if (frequency.value == value) {
                    return frequency;
                }
            }
            // Unknown stored values fall back to the middle setting.
            return NORMAL;
        }
    }

    /**
     * The palette of the app: the default one, or one of the four colour-blind palettes.
     */
    public enum ColorTheme {
        DEFAULT(0), COLOR_BLIND_RED(1), COLOR_BLIND_BLUE(2), COLOR_BLIND_GREEN(3), COLOR_BLIND_MONOCHROME(4);

        public final int id;

        ColorTheme(int id) {
            this.id = id;
        }

        /**
         * Unknown ids fall back to DEFAULT, which is also the stored default in getSelectedTheme.
         */
        static ColorTheme fromId(int id) {
            for (ColorTheme theme : values()) {
                if (theme.id == id) {
                    return theme;
                }
            }
            return DEFAULT;
        }
    }
}
