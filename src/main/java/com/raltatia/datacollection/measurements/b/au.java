package com.raltatia.datacollection.measurements.b;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.util.FieldUtil;

/**
 * The user's report of their experience with an app: the app, the activity, how many seconds ago,
 * the rating and an optional comment. Built through {@link a_2}.
 */
public final class au implements Measurement {

    public String a;
    public String b;
    public int c;
    public String d_3;
    public String e;

    /**
     * The builder: app id, activity, seconds ago, rating and comment.
     */
    public final class a_2 {
        public String a;
        public String b;
        public int c;
        public String d;
        public String e;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        return fillValuesWithPrefix(values, null);
    }

    @Override
    public ContentValues fillValuesWithPrefix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        String end = suffix == null ? "" : suffix.suffix;
        FieldUtil.putValue(values, "APP_ID" + end, a);
        FieldUtil.putValue(values, "ACTIVITY" + end, b);
        FieldUtil.putValue(values, "TIME_AGO" + end, c);
        FieldUtil.putValue(values, "RATING" + end, d_3);
        FieldUtil.putValue(values, "COMMENT" + end, e);
        return values;
    }
}
