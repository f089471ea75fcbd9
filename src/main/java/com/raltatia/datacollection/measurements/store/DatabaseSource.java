package com.raltatia.datacollection.measurements.store;

import android.database.sqlite.SQLiteDatabase;

/**
 * A source of rows kept in its own database, which it opens on first use.
 */
public interface DatabaseSource {

    SQLiteDatabase getDatabase();
}
