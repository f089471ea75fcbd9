package com.raltatia.datacollection.measurements.base;

import java.util.List;

/**
 * Receives the measurements of each routine through MeasurementRegistry.
 */
public interface MeasurementListener {

    void onMeasurement(Measurement measurement);

    void onMeasurements(List<Measurement> measurements);
}
