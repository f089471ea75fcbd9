package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;

/**
 * A measurement that writes its values into the columns of a stored row.
 */
public interface Measurement {

    ContentValues fillValues(ContentValues values);

    /**
     * Fills the same columns with the suffix appended to each name.
     */
    ContentValues fillValuesWithPrefix(ContentValues values, MeasurementType.ColumnSuffix suffix);
}
