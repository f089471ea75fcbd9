/*
 * Supplies a CellularColumns task, which MeasurementTask.Builder then runs and hands to its
 * listener.
 */
package com.raltatia.datacollection.measurements.base;

/**
 * Builds a {@link CellularColumns} measurement.
 */
public final class RoamingBuilder extends MeasurementTask.Builder {

    @Override
    protected MeasurementTask create() {
        return new CellularColumns();
    }
}
