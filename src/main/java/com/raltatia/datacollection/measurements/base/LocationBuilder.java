package com.raltatia.datacollection.measurements.base;

/**
 * Builds a {@link LocationColumns} measurement.
 */
public final class LocationBuilder extends MeasurementTask.Builder {

    @Override
    protected MeasurementTask create() {
        return new LocationColumns();
    }
}
