/*
 * Describes the columns of a signal table, each with a value type and the minimum schema version
 * that includes it. Building the SQL is left entirely to FieldUtil.createTables.
 */
package com.raltatia.datacollection.measurements.tables;

import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.util.List;

public final class SignalTableSchemas {

    public static List<String> createTables(int layout, int version, String tableName, int prevV) {
        return FieldUtil.createTables(layout, version, tableName, SignalColumn.values(), prevV);
    }

    public enum SignalColumn implements ColumnSource {
        /**
         * TIME, NETWORK_TYPE and SAMPLES exist from version 4016. NETWORK_TYPE_INT, SS_STATE and
         * SS_ROAMING exist only from 4036.
         */
        TIME(4016, Long.class),
        NETWORK_TYPE(4016, String.class),
        NETWORK_TYPE_INT(4036, Integer.class),
        SS_STATE(4036, Integer.class),
        SS_ROAMING(4036, Integer.class),
        SAMPLES(4016, Long.class);

        final Class type;
        final int version;

        /**
         * Takes the version first and the type second.
         */
        SignalColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public final String getName() {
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
