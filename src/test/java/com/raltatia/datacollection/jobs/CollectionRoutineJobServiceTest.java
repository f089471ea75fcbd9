/*
 * Robolectric tests of the collection routine job. The first turns collection on through the
 * settings screen, finds the scheduled job, and runs it by hand against a stub server. It then
 * polls until a report is posted and the job has finished. The second calls scheduleRoutine
 * directly and checks that one routine is never pending twice.
 */
package com.raltatia.datacollection.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.reporting.SendingScheduler;
import com.raltatia.datacollection.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.SettingsDataCollectionActivity;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CollectionRoutineJobServiceTest {
    /**
     * The job extra that holds the routine number.
     */
    private static final String ROUTINE = "extras_collection_method_routine";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The JobScheduler from the Robolectric application, where scheduled jobs can be read back as
     * pending.
     */
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    /** Turning collection on in the settings schedules a routine; its job stores a row that is sent. */
    @Test
    public void settingsScheduleARoutineWhoseRowIsSent() throws Exception {
        StubServer stub = StubServer.start(0);
        try {
            app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE).edit()
                    .putString("data_api_url", stub.baseUrl() + "android/v3/").commit();
            // Other tests in this process may have sent within the hour.
            SendingScheduler.lastUpdate = 0;
            // setup() creates, starts and resumes the activity, so its views and click handlers
            // are ready.
            SettingsDataCollectionActivity activity = Robolectric.buildActivity(SettingsDataCollectionActivity.class).setup().get();
            activity.findViewById(R.id.tvDataContributionTitle).performClick();
            // Lets delayed work on the main looper run so the routine gets scheduled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

            // Only the first pending job is taken, so this expects the click to have scheduled the
            // job now pending.
            JobInfo job = scheduler.getAllPendingJobs().get(0);
            assertEquals(2, job.getExtras().getInt(ROUTINE));
            CollectionRoutineJobService service = Robolectric.buildService(CollectionRoutineJobService.class).create().get();
            // The job is started by hand with the pending job's id and extras, as the system would
            // start it.
            service.onStartJob(new JobParameters(null, "", job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
            // Polls up to 100 times, 100 ms apart, for about ten seconds. The loop stops once a
            // report is in and the job has finished. Idling the main looper each time runs
            // callbacks that the job posts there.
            for (int i = 0; i < 100 && (stub.reports().isEmpty() || !shadowOf(service).getIsJobFinished()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(shadowOf(service).getIsJobFinished());
            StubServer.Report report = stub.reports().get(0);
            // The upload path is the base "android/v3/" followed by "core".
            assertEquals("/android/v3/core", report.path);
            JSONArray rows = new JSONObject(report.body).getJSONArray("reports");
            // The routine run should store exactly one row, and that row carries a time.
            assertEquals(1, rows.length());
            assertTrue(rows.getJSONObject(0).has("TIME"));
        } finally {
            stub.stop();
        }
    }

    /** A routine with a pending job is not scheduled again, another routine is. */
    @Test
    public void aRoutineIsPendingOnce() {
        // scheduleRoutine is called without the SDK being started, so App.context is set here
        // first.
        App.context = app;
        CollectionRoutineJobService.scheduleRoutine(app, 2);
        CollectionRoutineJobService.scheduleRoutine(app, 2);
        // The same routine 2 twice, then routine 3: only the first 2 and the 3 should stay
        // pending.
        CollectionRoutineJobService.scheduleRoutine(app, 3);
        List<Integer> routines = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            routines.add(job.getExtras().getInt(ROUTINE));
        }
        // Sorted because the scheduler doesn't promise an order for pending jobs.
        Collections.sort(routines);
        assertEquals(Arrays.asList(2, 3), routines);
        // Two bundles without a routine count as the same one.
        assertTrue(CollectionRoutineJobService.hasSameRoutine(new Bundle(), new Bundle()));
    }
}
