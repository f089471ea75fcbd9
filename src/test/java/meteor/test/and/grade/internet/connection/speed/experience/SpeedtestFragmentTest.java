/*
 * Robolectric tests for the speed test tab. startMain resets singletons, gives the SDK its
 * application context, turns monster off and builds MainActivity. The first test runs a full test
 * against a local StubServer and checks the saved row, the button states, the rated app list, the
 * keep-screen-on flag and that polling stops on destroy. It advances with runUi, which moves both
 * looper time and wall-clock time. The other tests bind the eighth row of an app list directly,
 * check rating thresholds from RequirementSet, and check the theme colour for each rating.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.util.Prefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.adapters.AppListAdapter;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.AppPerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.results.requirements.PerformanceRequirement.Metric;
import meteor.test.and.grade.internet.connection.speed.results.requirements.RequirementSet;
import meteor.test.and.grade.internet.connection.speed.util.ThemeColors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestFragmentTest {

    private static ActivityController<MainActivity> startMain() throws Exception {
        Singletons.forget();
        // The context is set before AppPreferences.getInstance so the preference singleton created
        // next has one.
        App.context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance();
        AppPreferences.setMonsterEnabled(false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static SpeedtestFragment speedtestFragment(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SpeedtestFragment) {
                return (SpeedtestFragment) fragment;
            }
        }
        throw new AssertionError("no speed test tab");
    }

    /**
     * Alternates 100 ms of looper time with a 50 ms real sleep until millis of wall-clock time
     * pass. Posted delays elapse while background work still gets real time to progress.
     */
    private static void runUi(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Start on the speed test tab runs ping, download and upload against the stand-in, saves the
     * row and shows the close button while running, the rated apps after.
     */
    @Test
    public void startRunsTestSavesAndShowsResult() throws Exception {
        StubServer stub = StubServer.start(0);
        try {
            App.context = RuntimeEnvironment.getApplication();
            // The speed test, data report and crash URLs all point at the stub. They are committed
            // before startMain builds the activity.
            Prefs.getPreferences().edit().putString("speed_test_server_url", stub.baseUrl() + "speedtest/")
                    .putString("data_api_url", stub.baseUrl() + "android/v3/")
                    .putString("crash_reporter_url", stub.baseUrl() + "crash").commit();
            ActivityController<MainActivity> controller = startMain();
            MainActivity activity = controller.get();
            // Two and a half seconds let the tabs finish loading before the fragment lookup.
            runUi(2500);
            SpeedtestFragment fragment = speedtestFragment(activity);
            // lastTestId changes only when a run saves its row. The loop below detects completion
            // by comparing against this value.
            long before = SpeedtestFragment.lastTestId;
            fragment.startTestButton.performClick();
            runUi(1500);
            // While a run is in progress the close button is enabled.
            assertTrue(fragment.closeCardButton.isEnabled());
            // Waits up to 120 seconds for the save. If it never happens, getById finds no new row
            // and assertNotNull fails.
            for (long end = System.currentTimeMillis() + 120000; SpeedtestFragment.lastTestId == before
                    && System.currentTimeMillis() < end; ) {
                runUi(500);
            }
            runUi(2000);

            // Opens the database so the static getById can read.
            SpeedDatabase.getInstance();
            TestResult saved = SpeedDatabase.getById(SpeedtestFragment.lastTestId);
            assertNotNull(saved);
            assertTrue("download " + saved.downloadSpeed, saved.downloadSpeed > 0);
            assertTrue("upload " + saved.uploadSpeed, saved.uploadSpeed > 0);
            assertTrue("ping " + saved.medianLatency, saved.medianLatency > 0);
            assertEquals(com.raltatia.datacollection.measurements.throughput.SpeedTestRunner.Phase.JUST_COMPLETED, fragment.testState);
            assertTrue(!fragment.closeCardButton.isEnabled() && fragment.startAgainButton.isEnabled());

            // The first app's badge shows its rating for the saved result.
            RecyclerView list = fragment.recyclerView;
            AppConfig app = (AppConfig) list.getChildAt(0).getTag();
            CircularTextView badge = (CircularTextView) list.getChildAt(0).findViewById(R.id.ctvPerformance);
            // A fresh CircularTextView given the expected rating produces the label to compare, so
            // the test does not hard-code rating texts.
            CircularTextView expected = new CircularTextView(activity);
            expected.setPerformance(app.rateFor(saved));
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals(expected.getText().toString(), badge.getText().toString());

            // Closing a second run midway clears the keep-screen-on flag that the run set.
            fragment.startAgainButton.performClick();
            runUi(1500);
            // After 1.5 s of a second run the window has keep-screen-on set.
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            fragment.closeCardButton.performClick();
            // Checked right after the click with no idling, so the flag is cleared synchronously
            // by close.
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // A run left while downloading stops polling the destroyed view.
            runUi(1500);
            fragment.startAgainButton.performClick();
            // Waits up to 30 seconds until updateRunnable is scheduled on the fragment's handler,
            // which means the view is being polled.
            for (long end = System.currentTimeMillis() + 30000; !fragment.handler.hasCallbacks(fragment.updateRunnable)
                    && System.currentTimeMillis() < end; ) {
                runUi(200);
            }
            assertTrue(fragment.handler.hasCallbacks(fragment.updateRunnable));
            // Destroying the activity must remove the pending update, so nothing touches the
            // destroyed view.
            controller.pause().stop().destroy();
            assertFalse(fragment.handler.hasCallbacks(fragment.updateRunnable));
        } finally {
            stub.stop();
        }
    }

    /** An app list longer than seven rows binds its last row too. */
    @Test
    public void everyAppRowIsBound() throws Exception {
        MainActivity activity = startMain().get();
        List<AppConfig> configs = AppPerformanceConfig.getAppConfigs(activity);
        List<Object> apps = new ArrayList<>();
        // Builds eight entries by cycling through the configs with i % size; with five configs,
        // position 7 is configs.get(2).
        for (int i = 0; i < 8; i++) {
            apps.add(configs.get(i % configs.size()));
        }
        AppListAdapter adapter = new AppListAdapter(apps, activity, 0);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(speedtestFragment(activity).recyclerView, 0);
        // Binds position 7, the last of eight, directly and expects the name of the same cycled
        // config.
        adapter.onBindViewHolder(row, 7);
        assertEquals(configs.get(7 % configs.size()).name, ((TextView) row.itemView.findViewById(R.id.tvName)).getText().toString());
    }

    /**
     * Ratings follow the merged thresholds (a boundary value passes, a failed ping is poor), and
     * each rating gets its own colour from the theme.
     */
    @Test
    public void ratingsAndTheirColours() throws Exception {
        MainActivity activity = startMain().get();
        RequirementSet set = AppPerformanceConfig.getRequirementSet(activity);
        // Thresholds are read from the loaded set rather than hard-coded, so the test follows
        // changes to the config.
        long awesomeDownload = set.getRequirement(PerformanceRating.AWESOME).minDownload;
        long awesomeLatency = set.getRequirement(PerformanceRating.AWESOME).maxLatency;
        long veryGoodLatency = set.getRequirement(PerformanceRating.VERY_GOOD).maxLatency;
        // Boundaries are inclusive. A download at AWESOME's minimum is AWESOME and one less is
        // VERY_GOOD. A latency at AWESOME's maximum is AWESOME and one more is VERY_GOOD. One past
        // VERY_GOOD's maximum latency drops to OK, and -1 latency, a failed ping, is POOR.
        assertEquals(PerformanceRating.AWESOME, set.ratingFor(awesomeDownload, Metric.DOWNLOAD));
        assertEquals(PerformanceRating.VERY_GOOD, set.ratingFor(awesomeDownload - 1, Metric.DOWNLOAD));
        assertEquals(PerformanceRating.AWESOME, set.ratingFor(awesomeLatency, Metric.LATENCY));
        assertEquals(PerformanceRating.VERY_GOOD, set.ratingFor(awesomeLatency + 1, Metric.LATENCY));
        assertEquals(PerformanceRating.OK, set.ratingFor(veryGoodLatency + 1, Metric.LATENCY));
        assertEquals(PerformanceRating.POOR, set.ratingFor(-1, Metric.LATENCY));

        // A set that lacks a rating rates by the ones it has.
        RequirementSet partial = new RequirementSet(new JSONArray("[{\"perf\": \"AWESOME\", \"maxLat\": 50, \"minDl\": 9000, \"minUl\": 900},"
                + "{\"perf\": \"OK\", \"maxLat\": 300, \"minDl\": 2000, \"minUl\": 200}]"));
        // A download of 5000 misses AWESOME's 9000 but meets OK's 2000, so the missing VERY_GOOD
        // step is skipped.
        assertEquals(PerformanceRating.OK, partial.ratingFor(5000, Metric.DOWNLOAD));
        TestResult result = new TestResult();
        result.medianLatency = 100;
        result.downloadSpeed = 5000;
        result.uploadSpeed = 500;
        // Latency 100 and download 5000 both miss AWESOME. Latency, download and upload (500) all
        // meet OK's 300, 2000 and 200, so the overall rating is OK.
        assertEquals(PerformanceRating.OK, AppConfig.rateRequirements(partial, result));

        // The attributes are listed in the same order as PerformanceRating.values(), so index i
        // pairs each rating with its attribute.
        int[] attrs = {R.attr.speed_awesome, R.attr.speed_very_good, R.attr.speed_ok, R.attr.speed_poor};
        PerformanceRating[] ratings = PerformanceRating.values();
        for (int i = 0; i < ratings.length; i++) {
            int colour = ThemeColors.INSTANCE.rateColor(ratings[i]);
            assertEquals(ratings[i].name(), ThemeColors.resolveThemeColor(activity, attrs[i]), colour);
            // Neighbouring ratings must not share a colour.
            if (i > 0) {
                assertNotEquals(ThemeColors.INSTANCE.rateColor(ratings[i - 1]), colour);
            }
        }
    }
}
