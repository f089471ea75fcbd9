package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.util.FieldUtil;

/**
 * The row a routine stored: its values by column name, the routine that made it and its sequence
 * number in the session.
 */
public final class MeasurementResult implements Measurement {

    public final int routine;
    public final int sequence;
    public final ContentValues values;

    public MeasurementResult(int routine, int sequence, ContentValues values) {
        this.routine = routine;
        this.sequence = sequence;
        this.values = values;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        values.putAll(this.values);
        return values;
    }

    @Override
    public ContentValues fillValuesWithPrefix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        for (String key : this.values.keySet()) {
            FieldUtil.putValue(values, key + suffix.suffix, this.values.get(key));
        }
        return values;
    }
}
