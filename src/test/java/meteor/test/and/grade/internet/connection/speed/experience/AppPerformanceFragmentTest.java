/*
 * Robolectric tests that a row inserted straight into the speed table drives the per-app ratings
 * on the app performance screen. Each test calls Singletons.forget and then
 * SpeedDatabase.getInstance before inserting, because saveResult writes through the static
 * SpeedDatabase.database. The first test taps an app row in the main screen's list and builds the
 * performance activity from the intent that tap started. The second opens the screen with no
 * intent, then saves a row and recreates it. Both read each page's rating through pageRating,
 * which looks up pager pages by the app name they show.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.database.AppChoiceCache;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppPerformanceFragmentTest {

    /**
     * Casts to TextView, so the id must name a TextView under parent; a missing id gives null and
     * a NullPointerException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rating shown on the pager's page of the named app. */
    private static String pageRating(ViewPager pager, String app) {
        // Walks the pager's attached child views rather than adapter positions, so only pages the
        // pager has built are found. An app with no built page fails the test through the
        // AssertionError below.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.tvName).equals(app)) {
                return text(pager.getChildAt(i), R.id.tvExpected_performance_value);
            }
        }
        throw new AssertionError(app + " has no page");
    }

    /** Download 2500, upload 1300, latency 200. */
    private static long saveResult() {
        ContentValues values = new ContentValues();
        values.put("TIME", System.currentTimeMillis());
        values.put("SP_DL_SPEED_TRIMMED", 2500);
        values.put("SP_UL_MONITOR_TYPE", 1);
        values.put("SP_UL_SPEED_TRIMMED", 1300);
        // All five latency medians are 200, so whichever of them the result takes as its latency,
        // it is 200.
        for (int i = 0; i < 5; i++) {
            values.put("SP_HTTP_LAT_" + i + "_MEDIAN", 200);
        }
        // The id the insert returns is what the first test stores as the latest test id.
        return SpeedDatabase.database.insert("speed", null, values);
    }

    @Test
    public void tappedAppOpensItsPageRatedForTheLatestResult() throws Exception {
        // Shared singletons are reset first so the database opened next belongs to this test
        // alone.
        Singletons.forget();
        SpeedDatabase.getInstance();
        // As the speed test screen does once its result is saved.
        SpeedtestFragment.lastTestId = saveResult();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling two seconds of looper time lets posted setup work finish. Without it,
        // findViewHolderForAdapterPosition can return null because the row has not been laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView apps = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The name check on the next line guards against a changed list order before the click.
        View whatsApp = apps.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("WhatsApp", text(whatsApp, R.id.tvName));
        whatsApp.findViewById(R.id.background).performClick();

        // The click does not launch anything under Robolectric. Replaying the recorded intent into
        // buildActivity reproduces the launch with its extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AppPerformanceActivity performance = Robolectric.buildActivity(AppPerformanceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) performance.findViewById(R.id.pager);
        // The pager opens on the tapped app's page, which has the same index, 2, as the list row.
        assertEquals(2, pager.getCurrentItem());
        // 200 ms is over WhatsApp's OK latency (150) but within Youtube's (300) and Facebook's (250).
        assertEquals("Poor", pageRating(pager, "WhatsApp"));
        assertEquals("Good", pageRating(pager, "Youtube"));
        assertEquals("Good", pageRating(pager, "Facebook"));
        // The download gauge is rated against the page's app: 2500 beats WhatsApp's 2000 AWESOME.
        assertEquals("Awesome", text(performance, R.id.ctvDownload));
        // Moving to page 0 re-rates the same 2500 download against that page's app, which gives
        // Good instead of Awesome.
        pager.setCurrentItem(0);
        assertEquals("Good", text(performance, R.id.ctvDownload));
    }

    /** With no saved result the screen opens; recreated pages rate the latest result for their app. */
    @Test
    public void pagesWithoutAGivenResult() throws Exception {
        Singletons.forget();
        SpeedDatabase.getInstance();
        // Built without an intent and before any row is saved, so the download gauge falls back to
        // "-".
        ActivityController<AppPerformanceActivity> screen = Robolectric.buildActivity(AppPerformanceActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-", text(screen.get(), R.id.ctvDownload));

        saveResult();
        // recreate rebuilds the pages, and they now rate the newest saved row instead of an id
        // passed in.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) screen.get().findViewById(R.id.pager);
        assertEquals("Poor", pageRating(pager, "WhatsApp"));
        assertEquals("Good", pageRating(pager, "Youtube"));
    }

    /**
     * Overload for activities. Java picks it by static type, so the calls that pass the
     * performance activity land here and the calls that pass a View use the other.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
