/*
 * Holds static helpers used across the collector. They check whether the current process is the
 * background one, coerce untyped values with defaults, and read package data with fallbacks on
 * failure. They also compute a Base64 HMAC-SHA256, create the crash reporter and handler
 * singletons, and gate features on the SDK level and the app config.
 */
package com.raltatia.datacollection.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.raltatia.datacollection.CrashHandler;
import com.raltatia.datacollection.CrashReporter;
import com.raltatia.datacollection.configuration.AppConfig;
import com.raltatia.datacollection.measurements.base.MeasurementTask;
import com.raltatia.datacollection.measurements.base.NetworkMeasurement;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Utils {

    /**
     * Finds the running-process entry whose pid matches this process and checks whether its name
     * contains "ndc_background". A missing ActivityManager, a null process list or no matching pid
     * all give false.
     */
    public static boolean isBackgroundProcess(Context context) {
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes;
        if (activityManager == null) {
            Logger.warn("Utils", "Cannot get ActivityManager");
            processes = new ArrayList<>();
        } else {
            processes = activityManager.getRunningAppProcesses();

            if (processes == null) {
                Logger.warn("Utils", "No Running processes founded");
                processes = new ArrayList<>();
            }
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                // A null process name counts as not background.
                return process.processName != null && process.processName.contains("ndc_background");
            }
        }
        return false;
    }

    /**
     * Anything other than an Integer gives -1. For example, a Long 5L returns -1, not 5.
     */
    public static int toIntOrDefault(Object value) {
        return value != null && value instanceof Integer ? (Integer) value : -1;
    }

    /**
     * Returns 0 when the package lookup fails or the package manager is null.
     */
    public static long getFirstInstallTime(Context context) {
        long activationTime = 0;
        try {
            String packageName = context.getPackageName();
            activationTime = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException | NullPointerException ignore) {
        }
        return activationTime;
    }

    public static String hmacSha256(String value, String key) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // The key and value are converted with the platform default charset, so non-ASCII
            // input depends on that charset.
            byte[] keyBytes = key.getBytes();
            SecretKeySpec secret_key = new SecretKeySpec(keyBytes, "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] data = sha256_HMAC.doFinal(value.getBytes());
            // Base64.DEFAULT appends a line break, and trim() removes it from the returned string.
            byte[] encoded = Base64.encode(data, Base64.DEFAULT);
            return new String(encoded).trim();
        } catch (NoSuchAlgorithmException | InvalidKeyException ee) {
            // An unavailable algorithm or a rejected key gives an empty string instead of an
            // exception.
            return "";
        }
    }

    public static String toStringOrEmpty(Object value) {
        return value != null && value instanceof String ? (String) value : "";
    }

    /**
     * Returns -1 when the lookup fails, which lets callers tell a failure apart from a real SDK
     * level.
     */
    public static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = -1;
        try {
            String packageName = context.getPackageName();
            targetSdkVersion = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException | NullPointerException ignore) {
        }
        return targetSdkVersion;
    }

    /**
     * Each singleton is created only when it is still null. A reporter that already exists keeps
     * its endpoint even if the "crash_reporter_url" preference has changed since. The handler
     * wraps whichever reporter instance exists.
     */
    public static void initCrashReporter(Context context) {
        String crashEndpoint = Prefs.getPreferences().getString("crash_reporter_url", "");

        if (CrashReporter.instance == null) {
            CrashReporter.instance = new CrashReporter(context, crashEndpoint);
        }

        if (CrashHandler.instance == null) {
            CrashHandler.instance = new CrashHandler(CrashReporter.instance);
        }
    }

    public static boolean isJobSchedulingEnabled() {
        // The SDK check comes first, so the config is never consulted below API 26.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppConfig.getInstance().config.isJobSchedulingAllowed();
    }

    public static boolean isSupportedOnN(MeasurementTask measurement) {
        // True only for NetworkMeasurement or its subclasses, and only on API 24 and above. A null
        // measurement throws on getClass().
        return NetworkMeasurement.class.isAssignableFrom(measurement.getClass()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
