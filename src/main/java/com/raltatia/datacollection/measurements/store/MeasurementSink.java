package com.raltatia.datacollection.measurements.store;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.raltatia.datacollection.measurements.MeasurementType.ReportType;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.TimeColumns;
import com.raltatia.datacollection.reporting.ReportSender;
import com.raltatia.datacollection.reporting.SendingScheduler;
import com.raltatia.datacollection.util.Exporter;
import com.raltatia.datacollection.util.FieldUtil;

/**
 * Stores measurements of one report type in their source and starts the report sender when
 * {@link SendingScheduler} says it is time.
 */
public class MeasurementSink implements Exporter {

    /**
     * The interval after the previous send before a standard send is considered, and the interval
     * after which it always happens.
     */
    public static final long INITIAL_INTERVAL = 60 * 60 * 1000L;
    public static final long MAXIMUM_INTERVAL = 24 * 60 * 60 * 1000L;

    final MeasurementStore store;
    final ReportType reportType;

    public MeasurementSink(MeasurementStore store, ReportType reportType) {
        this.store = store;
        this.reportType = reportType;
    }

    /**
     * The measurement's values, with the time of storing when it has none.
     */
    ContentValues valuesOf(Measurement measurement) {
        ContentValues values = measurement.fillValues(new ContentValues());
        if (!values.containsKey(TimeColumns.TimeColumn.TIME.name())) {
            values.put(TimeColumns.TimeColumn.TIME.name(), System.currentTimeMillis());
        }
        return values;
    }

    @Override
    public void store(Measurement measurement) {
        ContentValues values = valuesOf(measurement);
        // Readers of this source wait until the row is written.
        FieldUtil.lock(store.getName());
        try {
            store.insert(values);
        } finally {
            FieldUtil.unlock(store.getName());
        }
        sendIfDue();
    }

    /**
     * Reportable types go out at once; the others when the scheduler's conditions allow.
     */
    public void sendIfDue() {
        ReportSender.SendTrigger trigger = null;
        if (SendingScheduler.isReportable(reportType)) {
            trigger = ReportSender.SendTrigger.IMMEDIATE;
        } else if (SendingScheduler.getInstance().shouldSend(SendingScheduler.lastUpdate,
                INITIAL_INTERVAL + SendingScheduler.backoffMillis, MAXIMUM_INTERVAL)) {
            trigger = ReportSender.SendTrigger.STANDARD;
        }
        if (trigger != null) {
            SendingScheduler.lastUpdate = System.currentTimeMillis();
            new ReportSender.SendTask(reportType, store, this, trigger).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }
}
