/*
 * Tests of SpeedDatabase queries, each run on a fresh database. getSince(DAY) must start the day
 * at local midnight in the default time zone. getExtremeSpeed must rank rows by download plus
 * upload. save inserts a row with only a time and the two trimmed speeds, and returns its row id.
 */
package meteor.test.and.grade.internet.connection.speed.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import meteor.test.and.grade.internet.connection.speed.Singletons;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;
import meteor.test.and.grade.internet.connection.speed.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedDatabaseTest {
    @Before
    public void freshDatabase() throws Exception {
        // Clearing singletons and then opening the database gives each test an empty speed table.
        Singletons.forget();
        SpeedDatabase.getInstance();
    }

    private static long save(long time, long download, long upload) {
        ContentValues values = new ContentValues();
        values.put("TIME", time);
        values.put("SP_DL_SPEED_TRIMMED", download);
        values.put("SP_UL_SPEED_TRIMMED", upload);
        return SpeedDatabase.database.insert("speed", null, values);
    }

    @Test
    public void dayStartsAtLocalMidnight() {
        // The default zone is shared by all code in the process, so it is restored in finally.
        TimeZone saved = TimeZone.getDefault();
        try {
            // nine hours off UTC, so the local and the UTC midnight are never the same instant
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // One minute before and one minute after local midnight: only the second row counts as
            // today.
            save(midnight.getTimeInMillis() - 60000, 1, 1);
            long today = save(midnight.getTimeInMillis() + 60000, 1, 1);

            List<TestResult> results = SpeedDatabase.getSince(TimeUtils.TimePeriod.DAY);
            assertEquals(1, results.size());
            assertEquals(today, results.get(0).rowId);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void extremeSpeedRanksDownloadPlusUpload() {
        // An empty table gives null.
        assertNull(SpeedDatabase.getExtremeSpeed(SpeedDatabase.SortMode.MAX));
        long now = System.currentTimeMillis();
        // The sums are 6000, 4500 and 7000, so MAX is the third row and MIN the second, even
        // though the second has the highest download and the first the highest upload.
        save(now, 1000, 5000);
        long slowest = save(now, 4000, 500);
        long fastest = save(now, 3000, 4000);

        assertEquals(fastest, SpeedDatabase.getExtremeSpeed(SpeedDatabase.SortMode.MAX).rowId);
        assertEquals(slowest, SpeedDatabase.getExtremeSpeed(SpeedDatabase.SortMode.MIN).rowId);
    }
}
