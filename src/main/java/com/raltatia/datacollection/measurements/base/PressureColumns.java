/*
 * Declares the single barometer column as a ColumnSource, so code that builds tables and rows from
 * arrays of such columns can use it like any other.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * Columns of the barometer readings.
 */
public final class PressureColumns {

    /**
     * The constant name doubles as the column name; values are Integer, and getMinVersion reports
     * 3_000_000 as the column enums beside it do.
     */
    public enum PressureColumn implements ColumnSource {
        PRESSURE_ACC(3_000_000, Integer.class);

        final Class valueType;
        final int minVersion;

        PressureColumn(int minVersion, Class valueType) {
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
