/*
 * A Robolectric test that starts the SDK the way the app does with defaults. It points crash
 * reports at a local stub server, throws from a new thread and checks that exactly one matching
 * report arrives.
 */
package com.raltatia.datacollection;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.raltatia.datacollection.util.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.util.SystemUtils;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** Once the app starts the SDK, an uncaught exception is reported to the crash endpoint. */
    @Test
    public void uncaughtExceptionReachesTheEndpoint() throws Exception {
        // Starting the SDK can install a process-wide default handler. The saved one is put back
        // in finally so later tests don't inherit it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        StubServer stub = StubServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE).edit()
                    .putString("crash_reporter_url", stub.baseUrl() + "crash").commit();
            // The reporter is made once per process, and other tests share this one.
            CrashReporter.instance = null;
            CrashHandler.instance = null;
            // The same start path as the app without background collection, which sets up the
            // crash reporter.
            SystemUtils.startSdkWithDefaults(app);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("collector failed");
                }
            });
            thread.start();
            // Waits up to 15 seconds for the thrown exception to be handled. The checks run even
            // if the thread is still alive then.
            thread.join(15000);
            List<String> crashes = stub.crashReports();
            // Exactly one report: the one crash must be sent once, not repeated.
            assertEquals(1, crashes.size());
            JSONObject report = new JSONObject(crashes.get(0));
            assertEquals(IllegalStateException.class.getName(), report.getString("exception"));
            assertEquals("collector failed", report.getString("message"));
        } finally {
            stub.stop();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
