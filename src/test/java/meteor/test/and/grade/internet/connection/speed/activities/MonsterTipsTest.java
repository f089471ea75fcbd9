/*
 * These tests drive the real start path, where the welcome screen forwards to the main screen,
 * then read MonsterDialog's single instance to see which tip or prompt is showing. Before each
 * test, singletons are cleared and the terms are marked accepted so the welcome screen forwards at
 * once. Flags set before a launch skip the earlier tips. The rate rule is exercised by filling the
 * speed table with rows of chosen ages and calling onResultSelected, which decides whether the
 * prompt shows. Time moves only through idle on the main looper.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.monster.MonsterManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The monster on the main screen: the welcome dialog of a first launch, the rate prompt's rule and
 * the tip that a new test cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class MonsterTipsTest {
    /**
     * One day in milliseconds, used to set the age of inserted results.
     */
    private static final long DAY = 86400000L;

    @Before
    public void forgetSingletons() throws Exception {
        // Cleared before the preferences are written, so the writes land in the store this test's
        // singletons will use.
        Singletons.forget();
        // The terms were accepted on the welcome screen.
        AppPreferences.getPreferences().edit().putBoolean("pref_is_first_time_launch", false)
                .putBoolean("pref_update_hack_done", true).commit();
    }

    /**
     * Advances the main looper's clock so that delayed tasks, such as tip delays and animations,
     * run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the launcher screen, which forwards to the main screen, and opens that. */
    private static MainActivity launch() {
        // The welcome screen forwards to the main screen with an intent, which is checked and then
        // used to build MainActivity.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Waits 2100 ms of looper time so the tasks the main screen posts on start have run before
        // the dialog is checked.
        idle(2100);
        return activity;
    }

    /**
     * Rows get only a TIME: the first is firstAge old and each next one is 1 ms newer, so five
     * rows with a firstAge of 4 days are all about four days old. getInstance() opens the database
     * so SpeedDatabase.database is set.
     */
    private static void insertResults(int count, long firstAge) {
        SpeedDatabase.getInstance();
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put("TIME", System.currentTimeMillis() - firstAge + i);
            SpeedDatabase.database.insert("speed", null, values);
        }
    }

    @Test
    public void firstLaunchShowsWelcomeUntilGotIt() {
        MainActivity activity = launch();
        MonsterDialog dialog = MonsterDialog.getInstance();
        String welcome = activity.getString(R.string.monster_dialog_title_presentation);
        assertTrue(dialog.isShowing());
        assertEquals(welcome, dialog.titleView.getText().toString());
        assertEquals(activity.getString(R.string.got_it), dialog.primaryButton.getText().toString());

        // Got it stores the welcome flag; after 500 ms the dialog has moved on to the start-button
        // tip.
        dialog.primaryButton.performClick();
        idle(500);
        assertTrue(AppPreferences.getFlag("pref_monster_dialog_welcome"));
        // With tips on, the start button's tip takes the welcome's place.
        assertEquals(activity.getString(R.string.monster_dialog_title_speedtest), dialog.title);

        // A second launch, with the welcome flag already set, shows no dialog.
        launch();
        assertFalse(MonsterDialog.getInstance().isShowing());
    }

    /** Shows the prompt if the rule allows it and returns the prompt's title, or null. */
    private static String afterResult(MainActivity activity) {
        // Hands the newest row over as if the user had picked it; the 600 ms wait lets the dialog
        // appear.
        activity.onResultSelected(SpeedDatabase.getLatest());
        idle(600);
        MonsterDialog dialog = MonsterDialog.getInstance();
        return dialog.isShowing() ? dialog.title : null;
    }

    @Test
    public void ratePromptAfterFiveResultsThreeDaysOldOnceAWeek() {
        // Setting these three flags skips the welcome and the other tips, so only the rate prompt
        // can show.
        for (String flag : new String[] {"welcome", "run_speedtest", "apps"}) {
            AppPreferences.setFlag("pref_monster_dialog_" + flag);
        }
        MainActivity activity = launch();
        String prompt = activity.getString(R.string.monster_rate_title);

        // Four rows that are four days old are too few; five rows whose first is two days old are
        // too young; five rows four days old bring the prompt. The table is emptied between cases
        // so the counts do not add up.
        insertResults(4, 4 * DAY);
        assertNull("four results", afterResult(activity));
        SpeedDatabase.database.delete("speed", null, null);
        insertResults(5, 2 * DAY);
        assertNull("first result two days old", afterResult(activity));
        SpeedDatabase.database.delete("speed", null, null);
        insertResults(5, 4 * DAY);
        assertEquals(prompt, afterResult(activity));

        // Fewer than five stars: the message screen takes the rating.
        MonsterDialog dialog = MonsterDialog.getInstance();
        // Three stars enable the button, and pressing it sends the rating to
        // MessageMonsterActivity as RATING_VALUE 3 and closes the dialog.
        dialog.root.findViewById(R.id.ratingStar3).performClick();
        assertTrue(dialog.primaryButton.isEnabled());
        dialog.primaryButton.performClick();
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageMonsterActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(3, message.getIntExtra("RATING_VALUE", 0));
        assertFalse(dialog.isShowing());

        // The ask time stored when the prompt showed blocks it for a week; moving that time back 8
        // days lets it show again.
        assertNull("asked less than a week ago", afterResult(activity));
        AppPreferences.getPreferences().edit()
                .putLong("pref_monster_dialog_rate_asked_time", System.currentTimeMillis() - 8 * DAY).commit();
        assertEquals(prompt, afterResult(activity));

        // Five stars offer the store; going there counts as rated, and the prompt stops.
        dialog.root.findViewById(R.id.ratingStar5).performClick();
        // With five stars, the first press turns the button into yes, and the second opens the
        // store through its market URI.
        dialog.primaryButton.performClick();
        assertEquals(activity.getString(R.string.yes), dialog.primaryButton.getText().toString());
        dialog.primaryButton.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(AppPreferences.getPreferences().getBoolean("pref_monster_dialog_rated", false));
        // Removing the ask time shows that the rated flag alone now blocks the prompt.
        AppPreferences.getPreferences().edit().remove("pref_monster_dialog_rate_asked_time").commit();
        assertNull("rated", afterResult(activity));
    }

    @Test
    public void newTestCancelsThePendingTip() {
        AppPreferences.setFlag("pref_monster_dialog_welcome");
        MainActivity activity = launch();
        // A result queues the start button's tip for four seconds later.
        activity.onResultSelected(null);
        // 4100 ms passes the four-second delay, so the tip is showing.
        idle(4100);
        assertTrue(MonsterDialog.getInstance().isShowing());
        MonsterDialog.getInstance().dismiss();

        // The same tip is queued again; after one second dismiss() cancels it, so nothing shows by
        // 5100 ms.
        activity.onResultSelected(null);
        idle(1000);
        // A test that starts meanwhile tells the screen so (SpeedtestFragment.runSpeedTest).
        activity.dismiss();
        idle(4100);
        assertFalse(MonsterDialog.getInstance().isShowing());
    }
}
