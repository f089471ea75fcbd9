/*
 * Produces the SQL statements that create the table holding the Column values. Below schema
 * version 3012000 it writes a single CREATE TABLE with an autoincrement key. From that version on,
 * the statement list comes from FieldUtil.createTables. Each column reports its name, value type
 * and the minimum version at which it exists.
 */
package com.raltatia.datacollection.measurements.tables;

import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.util.ArrayList;
import java.util.List;

public final class CellTableSchemas {

    /**
     * Schema versions below 3012000 get one CREATE TABLE with an autoincrement _id, built from the
     * column definitions at FieldUtil.Legacy.VERSION. layout and prevV are ignored there.
     * Example: "CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT,<defs> )".
     */
    public static List<String> createTables(int layout, int version, String tableName, int prevV) {
        List<String> ddl;
        if (version < 3012000) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            String columnDefs = createColumnDefs(FieldUtil.Legacy.VERSION);
            stringBuilder.append(columnDefs).append(" ");
            stringBuilder.append(")");
            String sql = "CREATE TABLE " + tableName + stringBuilder.toString();
            ddl = new ArrayList<>();
            ddl.add(sql);
        } else {
            // Newer versions pass the layout, all Column values and the previous version prevV to
            // FieldUtil, which returns the full list of statements.
            ddl = FieldUtil.createTables(layout, version, tableName, Column.values(), prevV);
        }
        return ddl;
    }

    /**
     * Builds the column definition text for the given version from every Column value. The legacy
     * branch calls it with FieldUtil.Legacy.VERSION.
     */
    public static String createColumnDefs(int version) {
        return FieldUtil.createColumnDefs(Column.values(), version);
    }

    /**
     * Columns of the table. Each constant gives its stored value type, and every one has the same
     * minimum version.
     */
    public enum Column implements ColumnSource {
        TIME(Long.class),
        NETWORK_CONNECTION_TYPE(String.class),
        DIRECTION(String.class),
        MIN(Long.class),
        MAX(Long.class),
        TOTAL(Long.class);

        final Class type;
        final int version;

        Column(Class type) {
            this.type = type;
            // Every column gets 3012000, the same threshold at which createTables switches from
            // the legacy branch to FieldUtil.
            this.version = 3012000;
        }

        @Override
        public final String getName() {
            // The column name is the enum constant name, for example NETWORK_CONNECTION_TYPE.
            return name();
        }

        @Override
        public final Class getValueType() {
            return type;
        }

        @Override
        public final int getMinVersion() {
            return version;
        }
    }
}
