/*
 * Declares the TIME column: milliseconds from System.currentTimeMillis, which ResultContextColumns
 * fills and MeasurementSink adds to any row that lacks it.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The time column that every stored row has.
 */
public final class TimeColumns {

    public enum TimeColumn implements ColumnSource {
        /**
         * Long, because epoch milliseconds overflow an Integer.
         */
        TIME(3_000_000, Long.class);

        final Class valueType;
        final int minVersion;

        TimeColumn(int minVersion, Class valueType) {
            this.minVersion = minVersion;
            this.valueType = valueType;
        }

        @Override
        public final String getName() {
            return name();
        }

        @Override
        public final Class getValueType() {
            return valueType;
        }

        @Override
        public final int getMinVersion() {
            return minVersion;
        }
    }
}
