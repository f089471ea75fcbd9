package com.raltatia.datacollection.measurements.base;

/**
 * Builds a {@link Query} measurement.
 */
public final class QueryBuilder extends MeasurementTask.Builder {

    @Override
    protected MeasurementTask create() {
        return new Query();
    }
}
