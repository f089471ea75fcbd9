package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * Columns of the humidity sensor readings.
 */
public final class HumidityColumns {

    public enum HumidityColumn implements ColumnSource {
        HUMIDITY_ACC(3_000_000, Integer.class);

        final Class valueType;
        final int minVersion;

        HumidityColumn(int minVersion, Class valueType) {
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
