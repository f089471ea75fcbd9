package com.raltatia.datacollection.measurements.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TableSchemasTest {
    /**
     * create(null) gives an in-memory database that is made for each test instance and closed in
     * close.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** A signal table made at 4016 and upgraded to 4036 has the columns of one made at 4036. */
    @Test
    public void signalTableUpgradeMatchesNewTable() {
        exec(SignalTableSchemas.createTables(0, 4016, "old", 0));
        assertEquals(Arrays.asList("_id", "TIME", "NETWORK_TYPE", "SAMPLES"), columns("old"));
        exec(SignalTableSchemas.createTables(0, 4036, "old", 4016));
        exec(SignalTableSchemas.createTables(0, 4036, "fresh", 0));
        // Compared as sets, because upgraded columns may be appended in a different order than the
        // new table's columns.
        assertEquals(new HashSet<>(columns("fresh")), new HashSet<>(columns("old")));
        assertEquals(7, columns("old").size());
        // Asking for the version the table already has yields no statements, so running an upgrade
        // twice adds nothing.
        assertTrue(SignalTableSchemas.createTables(0, 4036, "old", 4036).isEmpty());
    }

    /** Cell tables before their version take the legacy layout; both layouts build all columns. */
    @Test
    public void cellTablesBeforeAndFromTheirVersion() {
        exec(CellTableSchemas.createTables(0, 3000000, "legacy", 0));
        exec(CellTableSchemas.createTables(0, 3012000, "cells", 0));
        List<String> all = Arrays.asList("_id", "TIME", "NETWORK_CONNECTION_TYPE", "DIRECTION", "MIN", "MAX", "TOTAL");
        assertEquals(all, columns("legacy"));
        assertEquals(all, columns("cells"));
    }

    @After
    public void close() {
        db.close();
    }

    private void exec(List<String> statements) {
        for (String sql : statements) {
            db.execSQL(sql);
        }
    }

    private List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                // In table_info rows, column 1 is the column name; column 0 is its position.
                names.add(cursor.getString(1));
            }
        }
        return names;
    }
}
