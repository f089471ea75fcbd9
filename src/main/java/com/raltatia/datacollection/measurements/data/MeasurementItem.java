/*
 * Wraps a ready set of named values, tagged with a kind, so it can be stored like any other
 * Measurement.
 */
package com.raltatia.datacollection.measurements.data;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.util.FieldUtil;

/**
 * One element of a measured list, such as one cell in view, with its values by name.
 */
public final class MeasurementItem implements Measurement {

    public final String kind;
    /**
     * Kept by reference, so later changes to the ContentValues that was passed in show up in later
     * fills.
     */
    public final ContentValues values;

    public MeasurementItem(String kind, ContentValues values) {
        this.kind = kind;
        this.values = values;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        // Keys already in the target are overwritten by the item's values.
        values.putAll(this.values);
        return values;
    }

    @Override
    public ContentValues fillValuesWithPrefix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        // Each key gets the suffix appended: for suffix string S, key A is written as A followed
        // by S. The suffix must not be null, because its field is read.
        for (String key : this.values.keySet()) {
            FieldUtil.putValue(values, key + suffix.suffix, this.values.get(key));
        }
        return values;
    }
}
