package com.raltatia.datacollection.routines;

import android.content.ContentValues;
import android.content.Context;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.Sessions;
import com.raltatia.datacollection.measurements.MeasurementRegistry;
import com.raltatia.datacollection.measurements.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementType.ReportType;
import com.raltatia.datacollection.measurements.base.CellularColumns;
import com.raltatia.datacollection.measurements.base.DataUsageColumns;
import com.raltatia.datacollection.measurements.base.LocationColumns;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementTask;
import com.raltatia.datacollection.measurements.base.NetworkMeasurement;
import com.raltatia.datacollection.measurements.base.Query;
import com.raltatia.datacollection.measurements.base.SignalStrengthColumns;
import com.raltatia.datacollection.measurements.base.TimeColumns;
import com.raltatia.datacollection.measurements.device.ClientInfo;
import com.raltatia.datacollection.measurements.device.DeviceInfo;
import com.raltatia.datacollection.measurements.store.MeasurementSink;
import com.raltatia.datacollection.measurements.store.MeasurementStore;
import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the measurements of a collection routine, stores them as one row of the core source and
 * hands the row and the items found to the registered listeners.
 */
public final class RoutineRunner {

    /**
     * The source the routine rows are stored in and reported from.
     */
    private static final String CORE_SOURCE = "core";

    private static final RoutineRunner instance = new RoutineRunner();

    public static RoutineRunner getInstance() {
        return instance;
    }

    /**
     * The measurements of a routine, in the order they run; null for an unknown routine. The app
     * schedules its collection speed as the routine, from 1 (low) to 3 (high), and each measures
     * the connection, location, cells, signal and data usage.
     */
    static List<MeasurementTask> tasksOf(int routine) {
        if (routine >= 1 && routine <= 3) {
            return Arrays.asList(new Query(), new LocationColumns(), new CellularColumns(),
                    new SignalStrengthColumns(), new DataUsageColumns());
        }
        return null;
    }

    /**
     * Runs one routine at a time; nothing is measured where another app collects.
     */
    public synchronized void run(Context context, int routine) {
        if (App.context == null) {
            App.context = context.getApplicationContext();
        }
        List<MeasurementTask> tasks = tasksOf(routine);
        if (tasks == null) {
            Logger.warn("RoutineRunner", "Unknown routine " + routine);
            return;
        }
        if (!DeviceInfo.shouldCollect(context)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(TimeColumns.TimeColumn.TIME.name(), System.currentTimeMillis());
        ClientInfo.fillValues(values);
        List<Measurement> items = new ArrayList<>();
        for (MeasurementTask task : tasks) {
            if (task instanceof NetworkMeasurement && !Utils.isSupportedOnN(task)) {
                continue;
            }
            if (task.run(context)) {
                task.fillValues(values);
                items.addAll(task.getItems());
            }
        }
        MeasurementResult result = new MeasurementResult(routine, Sessions.instance.nextSequence(), values);
        new MeasurementSink(MeasurementStore.get(context, CORE_SOURCE), ReportType.CORE).store(result);
        MeasurementRegistry.notifyMeasurement(result);
        if (!items.isEmpty()) {
            MeasurementRegistry.notifyMeasurements(items);
        }
    }
}
