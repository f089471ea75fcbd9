/*
 * Feeds a two-row MatrixCursor to ReportBuilder.buildReportJson and checks the JSON type each
 * column ends up with, together with what is written into the ReportContext: the first and last
 * _id and the last TIME. The report is reparsed from its string form, so the asserts see the types
 * that survive serialization.
 */
package com.raltatia.datacollection.reporting;

import android.database.MatrixCursor;

import com.raltatia.datacollection.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportBuilderTest {

    /** Listed long columns (also suffixed), coordinates, floats, integers, strings and nulls. */
    @Test
    public void columnsKeepTheirJsonTypes() throws Exception {
        // The installation block reads device fields through App.context; MODEL is "robolectric"
        // because that is the host's Build.MODEL.
        App.context = RuntimeEnvironment.getApplication();
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id", "TIME", "LOC_AGE_START", "LATITUDE", "SPEED", "TIME_AGO", "CODE", "COMMENT"});
        // Numbers are given as strings here, so the types checked below come from each column's
        // name, not from the cursor's stored types.
        cursor.addRow(new Object[]{4L, "1700000000000", "42", "52.5", 0.1f, 300L, "0123", null});
        cursor.addRow(new Object[]{9L, "1700000000500", "43", "52.6", 0.2f, 600L, "0124", "ok"});
        ReportStats.ReportContext context = new ReportStats.ReportContext();

        JSONObject report = new JSONObject(ReportBuilder.buildReportJson(cursor, context, null).toString());

        assertEquals(4, context.firstId);
        assertEquals(9, context.lastId);
        // lastTime comes from the second row's TIME string, 1700000000500, parsed to a long.
        assertEquals(1700000000500L, context.lastTime);
        assertEquals("robolectric", report.getJSONObject("installation").getString("MODEL"));
        assertEquals(2, report.getJSONArray("reports").length());
        JSONObject row = report.getJSONArray("reports").getJSONObject(0);
        assertEquals(1700000000000L, row.get("TIME"));
        assertEquals(42, ((Number) row.get("LOC_AGE_START")).longValue());
        assertEquals(52.5, row.get("LATITUDE"));
        // The float 0.1f comes back as the double 0.1, not as its widened binary value.
        assertEquals(0.1, row.get("SPEED"));
        assertEquals(300, ((Number) row.get("TIME_AGO")).intValue());
        // CODE stays a string, so the leading zero of "0123" is kept.
        assertEquals("0123", row.get("CODE"));
        // A null cell is written as JSON null instead of being dropped.
        assertTrue(row.has("COMMENT") && row.isNull("COMMENT"));
    }
}
