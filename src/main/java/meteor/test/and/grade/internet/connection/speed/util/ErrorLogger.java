package meteor.test.and.grade.internet.connection.speed.util;

import android.util.Log;

import com.raltatia.datacollection.CrashReporter;

/**
 * Logs caught exceptions; reportException also hands one to the SDK's crash reporter.
 */
public final class ErrorLogger {
    private static final String TAG = "SpeedTest";

    private ErrorLogger() {
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logError(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /**
     * Without a started SDK there is no reporter, and the exception is only logged.
     */
    public static void reportException(Throwable e) {
        logException(e);
        if (CrashReporter.instance != null) {
            CrashReporter.instance.report(Thread.currentThread(), e);
        }
    }
}
