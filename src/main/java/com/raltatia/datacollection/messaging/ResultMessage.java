package com.raltatia.datacollection.messaging;

import android.content.ContentValues;
import android.os.Bundle;

import com.raltatia.datacollection.measurements.MeasurementResult;

/**
 * A stored row as a bundle: its values under their column names, the routine under "routine" and
 * its sequence number under "sequence".
 */
public final class ResultMessage implements Payload {

    private final MeasurementResult result;

    public ResultMessage(MeasurementResult result) {
        this.result = result;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = valuesBundle(result.values);
        bundle.putInt("routine", result.routine);
        bundle.putInt("sequence", result.sequence);
        return bundle;
    }

    /**
     * Each value keeps its type; SQL NULL becomes a null string.
     */
    static Bundle valuesBundle(ContentValues values) {
        Bundle bundle = new Bundle();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else {
                bundle.putString(key, value == null ? null : value.toString());
            }
        }
        return bundle;
    }
}
