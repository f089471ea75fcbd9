/*
 * Fills a measurement's values under the START column suffix for a MeasurementSink to store, and
 * stamps a start time when the measurement gave none.
 */
package com.raltatia.datacollection.measurements.store;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementType.ReportType;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.TimeColumns;

/**
 * Stores the measurement taken at the start of a task: each column carries the start suffix, the
 * time too.
 */
public final class StartMeasurementSink extends MeasurementSink {

    public StartMeasurementSink(MeasurementStore store, ReportType reportType) {
        super(store, reportType);
    }

    @Override
    ContentValues valuesOf(Measurement measurement) {
        ContentValues values = measurement.fillValuesWithPrefix(new ContentValues(), MeasurementType.ColumnSuffix.START);
        String time = TimeColumns.TimeColumn.TIME.name() + MeasurementType.ColumnSuffix.START.suffix;
        // A time the measurement filled in itself is kept; only a missing one gets the current
        // wall-clock millis.
        if (!values.containsKey(time)) {
            values.put(time, System.currentTimeMillis());
        }
        return values;
    }
}
