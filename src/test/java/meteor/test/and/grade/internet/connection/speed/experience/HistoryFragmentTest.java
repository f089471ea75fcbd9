/*
 * Robolectric tests for MainActivity's history tab and its link to the map tab. freshDatabase
 * resets singletons and opens SpeedDatabase before each test. Each test inserts rows with save
 * before calling start, because the tabs read the table while the activity is being built. Tests
 * read the adapter's items directly through rows. They drive the time slider and row swipes with
 * the synthetic touches built by touch.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.NetworkSpeedPoller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * Milliseconds in a day, used to date rows 3 and 40 days back.
     */
    private static final long DAY = 86400000L;
    /**
     * Set by start and read by find, so find works only after start.
     */
    private MainActivity activity;

    @Before
    public void freshDatabase() throws Exception {
        Singletons.forget();
        SpeedDatabase.getInstance();
    }

    private static long save(long time, double latitude, long download) {
        ContentValues values = new ContentValues();
        values.put("TIME", time);
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", 2.35);
        values.put("SP_DL_SPEED_TRIMMED", download);
        values.put("SP_UL_SPEED_TRIMMED", -1);
        return SpeedDatabase.database.insert("speed", null, values);
    }

    private HistoryFragment start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let the tabs finish their posted loading before the adapters
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return find(HistoryFragment.class);
    }

    /**
     * Returns the first fragment of the given class; fails the test if none is shown.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static List<Long> rows(HistoryFragment history) {
        List<Long> ids = new ArrayList<>();
        for (NetworkSpeedPoller item : history.adapter.items) {
            // rowId is widened to long so the list compares equal to the ids that insert returned.
            ids.add((long) item.result.rowId);
        }
        return ids;
    }

    /** A finger from fromX to toX: a tap on a slider step, or a swipe across a row. */
    private static void touch(View view, float fromX, float toX, float y) {
        // Every event shares down time t, and event times advance 16 ms per move.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Sends ten moves, each after idling 16 ms of looper time, so gesture handling sees motion
        // spread over time. The x position is interpolated: from 30 to 290, move 5 is at 160.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        // The up event comes at t+176, one 16 ms step after the last move at t+160.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, toX, y, 0));
        // One second of looper time lets swipe and settle animations, and the deletes they
        // trigger, finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void periodShowsItsSavedRowsNewestFirst() {
        long now = System.currentTimeMillis();
        // Forty days back falls outside the month period, so this row is left out at first.
        save(now - 40 * DAY, 48.85, 1000);
        long threeDaysAgo = save(now - 3 * DAY, 48.85, 1000);
        long latest = save(now, 48.85, 2000);
        HistoryFragment history = start();
        TextView header = (TextView) history.getView().findViewById(R.id.tvHistoryListHeader);

        // the month is shown first
        assertEquals(Arrays.asList(latest, threeDaysAgo), rows(history));
        // Two rows are shown, and their downloads of 2000 and 1000 add up to the 3 MB in the
        // header.
        assertEquals("2 Results | 3 MB of data used", header.getText().toString());

        View slider = history.getView().findViewById(R.id.timeSlider);
        // One pixel past the left padding is the slider's first step. Tapping there with equal
        // from and to points picks the shortest period, which keeps only the row saved now.
        float day = slider.getPaddingLeft() + 1;
        touch(slider, day, day, slider.getHeight() / 2f);
        assertEquals(Collections.singletonList(latest), rows(history));
        assertEquals("1 Results | 2 MB of data used", header.getText().toString());
    }

    /** A new list view gets the rows again; a recycled row's holder hears only its new poller. */
    @Test
    public void listViewRebuiltAndRowsRecycled() {
        long now = System.currentTimeMillis();
        long older = save(now - 1000, 48.85, 1000);
        long newer = save(now, 51.5, 2000);
        HistoryFragment history = start();
        // Detach then attach destroys and recreates the fragment's view but keeps the fragment
        // instance and its adapter. commitNow applies each step before the next line runs.
        activity.getSupportFragmentManager().beginTransaction().detach(history).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(history).commitNow();
        RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.recyclerViewHistory);
        assertEquals(Arrays.asList(newer, older), rows(history));
        // The rebuilt list is given the same adapter instance rather than a new one.
        assertSame(history.adapter, list.getAdapter());

        // Binding one holder to position 0 and then to 1 imitates a recycled row.
        RecyclerView.ViewHolder holder = history.adapter.onCreateViewHolder(list, 0);
        history.adapter.onBindViewHolder(holder, 0);
        history.adapter.onBindViewHolder(holder, 1);
        // The rebind cleared position 0's listener, so later updates from that poller cannot write
        // into a holder now showing another row.
        assertNull(history.adapter.items.get(0).listener);
        assertSame(holder, history.adapter.items.get(1).listener);
    }

    @Test
    public void swipeDeletesTheRowAndItsMarker() {
        long now = System.currentTimeMillis();
        long older = save(now - 1000, 48.85, 1000);
        long newer = save(now, 51.5, 2000);
        HistoryFragment history = start();
        MapFragment2 map = find(MapFragment2.class);
        RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.recyclerViewHistory);
        // Child 0 is the newest row because the list is sorted newest first.
        View row = list.getChildAt(0);

        // Swipes at the row's vertical centre, from x 30 to 10 px short of the right edge.
        touch(list, 30, list.getWidth() - 10, row.getTop() + row.getHeight() / 2f);

        assertNull(SpeedDatabase.getById(newer));
        assertEquals(Collections.singletonList(older), rows(history));
        // Map markers are keyed by the int row id. Deleting the newer row from history also
        // removes its marker from the map tab.
        assertEquals(Collections.singleton((int) older), map.mapManager.markers.keySet());
    }
}
