package com.raltatia.datacollection.util;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds column definitions and schema statements from {@link ColumnSource} lists, puts typed
 * values into rows and guards a source while it is being written.
 */
public final class FieldUtil {

    /**
     * The sources whose rows are being written at the moment.
     */
    private static final Set<String> lockedNames = new HashSet<>();

    /**
     * The schema version whose columns make up a table created before versioned columns.
     */
    public static final class Legacy {
        public static final int VERSION = 3030000;
    }

    /**
     * How a column list is laid out: each column once.
     */
    public static final class Layout {
        public static final int PLAIN = 0;
    }

    /**
     * Puts the value under its own type; JSON arrays and other objects are stored as text and null
     * as SQL NULL.
     */
    public static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else {
            values.put(key, value.toString());
        }
    }

    /**
     * The SQL type of a column of the given value class.
     */
    public static String sqlType(Class type) {
        if (type == Integer.class || type == Long.class || type == Boolean.class || type == Short.class) {
            return "INTEGER";
        }
        if (type == Float.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    private static void appendDef(StringBuilder sb, ColumnSource column) {
        if (sb.length() > 0) {
            sb.append(",");
        }
        sb.append(column.getName()).append(" ").append(sqlType(column.getValueType()));
    }

    /**
     * Definitions of the columns that exist at {@code version}, e.g. "TIME INTEGER,MIN INTEGER".
     */
    public static String createColumnDefs(ColumnSource[] columns, int version) {
        StringBuilder sb = new StringBuilder();
        for (ColumnSource column : columns) {
            if (column.getMinVersion() <= version) {
                appendDef(sb, column);
            }
        }
        return sb.toString();
    }

    /**
     * Definitions of all the columns in the given layout.
     */
    public static String getColumnDefs(ColumnSource[] columns, int layout) {
        StringBuilder sb = new StringBuilder();
        for (ColumnSource column : columns) {
            appendDef(sb, column);
        }
        return sb.toString();
    }

    /**
     * Definitions of the columns that {@code version} added.
     */
    public static String getAddedColumnDefs(ColumnSource[] columns, int version) {
        StringBuilder sb = new StringBuilder();
        for (ColumnSource column : columns) {
            if (column.getMinVersion() == version) {
                appendDef(sb, column);
            }
        }
        return sb.toString();
    }

    /**
     * The statements that add to {@code table} the columns that came after {@code prevVersion} up
     * to {@code version}.
     */
    public static List<String> upgradeSql(int version, int prevVersion, String table,
                                          ColumnSource[] columns, int layout) {
        List<String> statements = new ArrayList<>();
        for (ColumnSource column : columns) {
            if (column.getMinVersion() > prevVersion && column.getMinVersion() <= version) {
                statements.add("ALTER TABLE " + table + " ADD COLUMN " + column.getName() + " " + sqlType(column.getValueType()));
            }
        }
        return statements;
    }

    /**
     * Creates the table when none of its columns existed at {@code prevVersion}, otherwise adds
     * the columns that came since.
     */
    public static List<String> createTables(int layout, int version, String table,
                                            ColumnSource[] columns, int prevVersion) {
        boolean existed = false;
        for (ColumnSource column : columns) {
            existed |= column.getMinVersion() <= prevVersion;
        }
        if (existed) {
            return upgradeSql(version, prevVersion, table, columns, layout);
        }
        StringBuilder sb = new StringBuilder();
        for (ColumnSource column : columns) {
            if (column.getMinVersion() <= version) {
                appendDef(sb, column);
            }
        }
        List<String> statements = new ArrayList<>();
        statements.add("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + sb + " )");
        return statements;
    }

    /**
     * Marks {@code name} as being written; readers wait in {@link #awaitLock}.
     */
    public static void lock(String name) {
        synchronized (lockedNames) {
            lockedNames.add(name);
        }
    }

    /**
     * Ends the write of {@code name} and wakes the readers waiting for it.
     */
    public static void unlock(String name) {
        synchronized (lockedNames) {
            lockedNames.remove(name);
            lockedNames.notifyAll();
        }
    }

    /**
     * Waits until {@code name} is no longer being written or {@code timeoutMillis} has passed.
     * Readers that pass the same {@code lock} wait one after another.
     */
    public static void awaitLock(Object lock, String name, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            synchronized (lockedNames) {
                long remaining = timeoutMillis;
                while (lockedNames.contains(name) && remaining > 0) {
                    try {
                        lockedNames.wait(remaining);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    remaining = deadline - System.currentTimeMillis();
                }
            }
        }
    }
}
