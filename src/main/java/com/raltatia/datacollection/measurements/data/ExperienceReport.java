package com.raltatia.datacollection.measurements.data;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.util.FieldUtil;

/**
 * The user's report of their experience with an app: the app, the activity, how many seconds ago,
 * the rating and an optional comment. Built through {@link Builder}.
 */
public final class ExperienceReport implements Measurement {

    public String appId;
    public String activity;
    public int timeAgo;
    public String rating;
    public String comment;

    /**
     * The builder: app id, activity, seconds ago, rating and comment.
     */
    public final class Builder {
        public String appId;
        public String activity;
        public int timeAgo;
        public String rating;
        public String comment;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        return fillValuesWithPrefix(values, null);
    }

    @Override
    public ContentValues fillValuesWithPrefix(ContentValues values, MeasurementType.ColumnSuffix suffix) {
        String end = suffix == null ? "" : suffix.suffix;
        FieldUtil.putValue(values, "APP_ID" + end, appId);
        FieldUtil.putValue(values, "ACTIVITY" + end, activity);
        FieldUtil.putValue(values, "TIME_AGO" + end, timeAgo);
        FieldUtil.putValue(values, "RATING" + end, rating);
        FieldUtil.putValue(values, "COMMENT" + end, comment);
        return values;
    }
}
