package com.raltatia.datacollection.measurements.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatia.datacollection.util.FieldUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A source of stored measurements: one table, named after the source, in the SDK's database. The
 * table is created with the first row and gains a column for each new key of a later row.
 */
public final class MeasurementStore {

    /**
     * The most rows one report holds.
     */
    public static final int CHUNK_SIZE = 100;

    private static final Map<String, MeasurementStore> stores = new HashMap<>();
    private static OpenHelper helper;
    private static Context helperContext;

    private final String name;
    private final String table;

    private MeasurementStore(String name) {
        this.name = name;
        this.table = "\"" + name.replace("\"", "") + "\"";
    }

    /**
     * The store of the source {@code name}, the same object for each call.
     */
    public static synchronized MeasurementStore get(Context context, String name) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (helper == null || helperContext != appContext) {
            // A new application context (a new process, or a new test) opens its own database.
            helper = new OpenHelper(appContext);
            helperContext = appContext;
            stores.clear();
        }
        MeasurementStore store = stores.get(name);
        if (store == null) {
            store = new MeasurementStore(name);
            stores.put(name, store);
        }
        return store;
    }

    public String getName() {
        return name;
    }

    private Set<String> columns(SQLiteDatabase db) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * Stores one row and returns its id.
     */
    public synchronized long insert(ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Set<String> columns = columns(db);
        if (columns.isEmpty()) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                Object value = values.get(key);
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key + " "
                        + FieldUtil.sqlType(value == null ? String.class : value.getClass()));
            }
        }
        return db.insert(table, null, values);
    }

    /**
     * The oldest rows, at most {@link #CHUNK_SIZE}, in the order they were stored.
     */
    public synchronized Cursor query() {
        SQLiteDatabase db = helper.getReadableDatabase();
        if (columns(db).isEmpty()) {
            return new MatrixCursor(new String[]{"_id"});
        }
        return db.query(table, null, null, null, null, null, "_id", String.valueOf(CHUNK_SIZE));
    }

    /**
     * Deletes the rows whose ids lie between the two ids, both included, in either order.
     */
    public synchronized int deleteRange(int lastId, int firstId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (columns(db).isEmpty()) {
            return 0;
        }
        return db.delete(table, "_id BETWEEN ? AND ?",
                new String[]{String.valueOf(Math.min(lastId, firstId)), String.valueOf(Math.max(lastId, firstId))});
    }

    private static final class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, "datacollection_store", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created by the stores as their first rows arrive.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only version; the tables follow their rows' columns instead.
        }
    }
}
