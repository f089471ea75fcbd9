/*
 * A single test walks the launch flow. The launcher intent opens the welcome screen, which waits
 * for its button. The button stores acceptance, turns data collection on, records a first start
 * time, opens the main screen and finishes. Because the SDK starts in the background, the test
 * polls the job scheduler. A second launch must forward at once and leave the first start time
 * unchanged.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void letsGoAcceptsStartsTheSdkAndALaterLaunchSkipsTheWelcome() throws Exception {
        Singletons.forget();
        // The app's own launcher intent must point at WelcomeActivity, which is checked below.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        // The first launch starts nothing until the button is pressed.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        welcome.findViewById(R.id.btLetsGo).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(welcome);
        assertTrue(prefs.getBoolean("pref_update_hack_done", false));
        assertTrue(prefs.getBoolean("pref_data_collection_enabled", false));
        // Kept so it can be compared after the second launch.
        long firstStart = prefs.getLong("pref_first_start_time", 0);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The SDK starts in the background and schedules its collection routine.
        JobScheduler jobs = welcome.getSystemService(JobScheduler.class);
        // Polls for up to 100 × 50 ms = 5 s until a job is pending.
        for (int i = 0; i < 100 && jobs.getAllPendingJobs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(jobs.getAllPendingJobs().isEmpty());
        Thread.sleep(10);

        // The same launch intent is used; the saved acceptance makes the screen forward at once.
        Activity again = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        // The value is unchanged, because the first start time is written only once.
        assertEquals(firstStart, prefs.getLong("pref_first_start_time", 0));
    }
}
