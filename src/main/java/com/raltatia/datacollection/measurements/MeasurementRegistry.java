package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listeners that are told of every measurement the routines take.
 */
public final class MeasurementRegistry {

    private static final Set<MeasurementListener> listeners = new CopyOnWriteArraySet<>();

    public static void register(MeasurementListener listener) {
        listeners.add(listener);
    }

    public static void unregister(MeasurementListener listener) {
        listeners.remove(listener);
    }

    public static void notifyMeasurement(Measurement measurement) {
        for (MeasurementListener listener : listeners) {
            listener.onMeasurement(measurement);
        }
    }

    public static void notifyMeasurements(List<Measurement> measurements) {
        for (MeasurementListener listener : listeners) {
            listener.onMeasurements(measurements);
        }
    }
}
