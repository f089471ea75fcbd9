/*
 * Robolectric tests for the map tab: markers built from saved rows, the best and worst result
 * filters, and the top stats. freshDatabase runs before each test. start builds MainActivity,
 * idles two seconds of looper time and returns the MapFragment2 among its fragments. Rows are
 * saved before start when the markers must reflect them. The stats test instead refreshes the
 * views itself after saving.
 */
package meteor.test.and.grade.internet.connection.speed.experience;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFragment2Test {
    @Before
    public void freshDatabase() throws Exception {
        Singletons.forget();
        SpeedDatabase.getInstance();
    }

    private static int save(double latitude, double longitude, int connectionType, long download) {
        ContentValues values = new ContentValues();
        values.put("TIME", System.currentTimeMillis());
        values.put("LATITUDE", latitude);
        values.put("LONGITUDE", longitude);
        values.put("NETWORK_CONNECTION_TYPE", connectionType);
        values.put("SP_DL_SPEED_TRIMMED", download);
        values.put("SP_UL_SPEED_TRIMMED", -1);
        // The long id is narrowed to int to match the marker map's keys.
        return (int) SpeedDatabase.database.insert("speed", null, values);
    }

    private static MapFragment2 start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment2) {
                return (MapFragment2) fragment;
            }
        }
        throw new AssertionError("no map tab");
    }

    /**
     * Joins the tests, places, cellular-share and Wi-Fi-share texts with single spaces, e.g. "4 2
     * 75% 25%".
     */
    private static String stats(View parent) {
        int[] ids = {R.id.tvTopStatsTestsValue, R.id.tvTopStatsPlacesValue,
                R.id.tvTopStatsPercenteCellValue, R.id.tvTopStatsPercenteWifiValue};
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(((TextView) parent.findViewById(id)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void savedLocationsGiveMarkersAndTheFilterPicksOne() {
        int paris = save(48.85, 2.35, 0, 30000);
        int london = save(51.5, -0.12, 0, 400);
        // A row at latitude 0, longitude 0 gets no marker; only the two real places do.
        save(0, 0, 0, 5000);
        MapFragment2 map = start();
        assertEquals(new HashSet<>(Arrays.asList(paris, london)), map.mapManager.markers.keySet());

        // Worst keeps the lowest download, London's 400. Best then keeps the highest, Paris's
        // 30000.
        map.rootView.findViewById(R.id.tvWorstResult).performClick();
        assertEquals(Collections.singleton(london), map.mapManager.markers.keySet());
        map.rootView.findViewById(R.id.tvBestResult).performClick();
        assertEquals(Collections.singleton(paris), map.mapManager.markers.keySet());
    }

    @Test
    public void statsOnEmptyAndFullTable() {
        MapFragment2 map = start();
        // On an empty table the counts are 0 and both shares show 0%.
        assertEquals("0 0 0% 0%", stats(map.rootView));

        save(48.851, 2.351, 0, 1000);
        save(48.852, 2.352, 1, 1000);
        save(51.5, -0.12, 0, 1000);
        save(51.5, -0.12, 0, 1000);
        // Rows saved after start do not refresh the views, so the static refresh is called
        // directly. Three of four rows are type 0, giving 75% and 25%. The two Paris points and
        // the two identical London points make 2 places.
        MapFragment2.updateStatsViews(map.rootView);
        // cellular (type 0) and Wi-Fi shares; the two Paris points share one place
        assertEquals("4 2 75% 25%", stats(map.rootView));
    }
}
