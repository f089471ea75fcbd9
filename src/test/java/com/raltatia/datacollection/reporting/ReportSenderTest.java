/*
 * Drives ReportSender.sendReports against a local StubServer, using rows in the CORE_X_REPORT
 * MeasurementStore, and checks which rows survive, what was posted and how
 * SendingScheduler.backoffMillis moves. setUp points App.context at this test's app and zeroes the
 * static back-off, which would otherwise carry over between tests. send writes the stub's URL into
 * the preferences before each run so that the sender posts there.
 */
package com.raltatia.datacollection.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementType.ReportType;
import com.raltatia.datacollection.measurements.device.DeviceInfo;
import com.raltatia.datacollection.measurements.store.MeasurementSink;
import com.raltatia.datacollection.measurements.store.MeasurementStore;
import com.raltatia.datacollection.util.Prefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {

    private MeasurementStore store;

    @Before
    public void setUp() {
        App.context = RuntimeEnvironment.getApplication();
        DeviceInfo.setRunSpeed(2);
        SendingScheduler.backoffMillis = 0;
        store = MeasurementStore.get(App.context, ReportType.CORE_X_REPORT.name());
    }

    /**
     * Each row gets a distinct TIME of 1000 plus its index.
     */
    private void storeRows(int n) {
        for (int i = 0; i < n; i++) {
            ContentValues values = new ContentValues();
            values.put("TIME", 1000L + i);
            values.put("RATING", "OK");
            store.insert(values);
        }
    }

    private void send(StubServer stub) {
        App.context.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE).edit()
                .putString("data_api_url", stub.baseUrl() + "android/v3/").commit();
        ReportSender.sendReports(ReportType.CORE_X_REPORT, store,
                new MeasurementSink(store, ReportType.CORE_X_REPORT), ReportSender.SendTrigger.IMMEDIATE);
    }

    /**
     * Returns the _id of every remaining row, in query order.
     */
    private int[] storedIds() {
        Cursor cursor = store.query();
        int[] ids = new int[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return ids;
    }

    /** A success deletes just the reported chunk, then fewer than 10 rows left end the run. */
    @Test
    public void successDeletesOnlyTheReportedRows() throws Exception {
        // One chunk plus 5 rows: a single send takes one chunk, and the 5 rows left are fewer than
        // 10, which ends the run.
        storeRows(MeasurementStore.CHUNK_SIZE + 5);
        // A non-zero back-off is set first so that the reset to 0 after a success can be seen.
        SendingScheduler.backoffMillis = ReportStats.FIRST_BACKOFF_MILLIS;
        StubServer stub = StubServer.start(0);
        try {
            send(stub);
        } finally {
            stub.stop();
        }
        assertEquals(1, stub.reports().size());
        assertEquals(MeasurementStore.CHUNK_SIZE,
                new JSONObject(stub.reports().get(0).body).getJSONArray("reports").length());
        int[] left = storedIds();
        assertEquals(5, left.length);
        // The first remaining id is CHUNK_SIZE + 1, so ids 1 to CHUNK_SIZE, the reported chunk,
        // were the rows deleted.
        assertEquals(MeasurementStore.CHUNK_SIZE + 1, left[0]);
        assertEquals(0, SendingScheduler.backoffMillis);
    }

    /** Refused reports keep their rows; two failures in a row end the run and widen the back-off twice. */
    @Test
    public void twoFailuresStopAndKeepTheRows() throws Exception {
        storeRows(12);
        // A stub expecting a different key refuses the reports with 403, the code checked below.
        StubServer stub = StubServer.start(0, "another key");
        try {
            send(stub);
        } finally {
            stub.stop();
        }
        assertEquals(12, storedIds().length);
        assertEquals(403, ReportStats.getLastReport(ReportType.CORE_X_REPORT.name()).responseCode);
        // Starting from 0, two refusals leave the back-off at twice the first step.
        assertEquals(2 * ReportStats.FIRST_BACKOFF_MILLIS, SendingScheduler.backoffMillis);
    }
}
