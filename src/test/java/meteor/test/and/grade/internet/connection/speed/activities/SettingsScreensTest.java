/*
 * Tests of the settings screen and the screens its cards open. Each tap must store its setting and
 * keep related state in step: the analytics hit count, the theme colours of a new main screen, and
 * the data-collection SDK's run speed and scheduled jobs. openSettings runs before each test and
 * is called again to rebuild the screen, which checks that values are read back. The
 * data-collection test has to wait for a pool thread, because turning collection on starts the SDK
 * in the background.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltatia.datacollection.measurements.device.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.util.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Replaced by each call to openSettings, and openCard clicks on whichever instance is current.
     */
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps a card of the settings screen and opens the screen it starts. */
    private <T extends Activity> T openCard(int cardId, Class<T> screen) {
        // The card starts its screen with an intent; the test checks the target class and builds
        // that screen from the same intent.
        settings.findViewById(cardId).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Lists the routine extra of each pending job, so tests can match it against
     * DeviceInfo.getRunSpeed().
     */
    private static List<Integer> pendingRoutines() {
        List<Integer> routines = new ArrayList<>();
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            routines.add(job.getExtras().getInt("extras_collection_method_routine"));
        }
        return routines;
    }

    @Test
    public void switchesAreStoredAndReadBackAndTheMonsterLabelActsOnce() {
        // localHits is the tracker's private list of recorded hits; its growth shows how many
        // events a tap sends.
        List<Map<String, String>> hits = ReflectionHelpers.getField(AnalyticsTracker.INSTANCE.globalTracker, "localHits");
        int before = hits.size();
        settings.findViewById(R.id.tvMonsterVisibility).performClick();
        assertFalse(AppPreferences.isMonsterEnabled());
        // The label flips the switch, whose listener turns the monster off once.
        assertEquals(1, hits.size() - before);

        Activity experience = openCard(R.id.cardSettingsMeteoricExperience, SettingsMeteoricExperienceActivity.class);
        // Tapping the title flips the experience switch, in the same way the label did for the
        // monster.
        experience.findViewById(R.id.tvRateExperienceTitle).performClick();
        assertTrue(AppPreferences.isMeteoricExperienceOn());

        // A new settings screen, and below it a new experience screen, show that both values are
        // read back from preferences.
        openSettings();
        assertFalse(((CompoundButton) settings.findViewById(R.id.switchMonster)).isChecked());
        experience = openCard(R.id.cardSettingsMeteoricExperience, SettingsMeteoricExperienceActivity.class);
        assertTrue(((CompoundButton) experience.findViewById(R.id.swMeteoricExperience)).isChecked());
    }

    @Test
    public void paletteChosenInGeneralSettingsIsAppliedToTheMainScreen() {
        Activity general = openCard(R.id.cardSettingsGeneral, SettingsGeneralActivity.class);
        // Turning colour-blind mode on and then picking mono selects the mono palette.
        general.findViewById(R.id.swColourBlindMode).performClick();
        general.findViewById(R.id.rbMonoBlind).performClick();

        // A new main screen loads the palette into ThemeColors when it starts, so the mono colours
        // can then be checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ContextCompat.getColor(settings, R.color.mono_awesome), ThemeColors.INSTANCE.awesomeColor);
        assertEquals(ContextCompat.getColor(settings, R.color.mono_poor), ThemeColors.INSTANCE.poorColor);
    }

    @Test
    public void collectionSwitchAndFrequencySliderReinitialiseTheSdk() throws Exception {
        Activity collection = openCard(R.id.cardSettingsDataCollection, SettingsDataCollectionActivity.class);
        // The title tap turns collection on, and the 300 ms wait lets the delayed start run.
        collection.findViewById(R.id.tvDataContributionTitle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // startSdkAsync also initialises the SDK on a pool thread: wait until it is done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 100 × 50 ms = 5 s while the pool still has active or queued tasks.
        for (int i = 0; i < 100 && pool.getActiveCount() + pool.getQueue().size() > 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(AppPreferences.isDataCollectionEnabled());
        // With collection on, the run speed is 2 and a job with routine 2 is pending.
        assertEquals(2, DeviceInfo.getRunSpeed());
        assertTrue(pendingRoutines().contains(2));

        SeekBar slider = collection.findViewById(R.id.sliderDataCollection);
        // One left-key step moves the slider down a level to LOW, which sets run speed 1,
        // schedules routine 1 and updates the label.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(AppPreferences.DataCollectionFrequency.LOW, AppPreferences.getDataCollectionFrequency());
        assertEquals(1, DeviceInfo.getRunSpeed());
        assertTrue(pendingRoutines().contains(1));
        assertEquals(collection.getString(R.string.data_contribution_low),
                ((TextView) collection.findViewById(R.id.tvContributionLevel)).getText().toString());

        // Switching off sets run speed 0 and disables the slider.
        collection.findViewById(R.id.swDataCollection).performClick();
        assertFalse(AppPreferences.isDataCollectionEnabled());
        assertEquals(0, DeviceInfo.getRunSpeed());
        assertFalse(slider.isEnabled());

        // On and off again within the delay: collection stays off.
        collection.findViewById(R.id.swDataCollection).performClick();
        collection.findViewById(R.id.swDataCollection).performClick();
        // 300 ms passes the delay, and because the second click turned collection off again, no
        // start takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(AppPreferences.isDataCollectionEnabled());
    }
}
