package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.util.Collections;
import java.util.List;

/**
 * A measurement that a routine runs: it reads its values from Android and writes them into the
 * columns it names.
 */
public abstract class MeasurementTask implements Measurement {

    /**
     * Reads the values; false when nothing could be read, for example without a permission.
     */
    public abstract boolean run(Context context);

    public abstract ColumnSource[] getColumns();

    public abstract Object getValue(ColumnSource column);

    /**
     * The items found besides the row values, such as the cells in view; none by default.
     */
    public List<Measurement> getItems() {
        return Collections.emptyList();
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (ColumnSource column : getColumns()) {
            FieldUtil.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithPrefix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        for (ColumnSource column : getColumns()) {
            FieldUtil.putValue(values, column.getName() + suffix.suffix, getValue(column));
        }
        return values;
    }

    /**
     * Creates a measurement and runs it at once; build gives null when it could not be read.
     */
    public abstract static class Builder {

        private MeasurementListener listener;

        /**
         * The listener told of the measurement once it is read; null for none.
         */
        public final void setListener(MeasurementListener listener) {
            this.listener = listener;
        }

        protected abstract MeasurementTask create();

        public final Object build() {
            MeasurementTask task = create();
            if (!task.run(App.context)) {
                return null;
            }
            if (listener != null) {
                listener.onMeasurement(task);
            }
            return task;
        }
    }
}
