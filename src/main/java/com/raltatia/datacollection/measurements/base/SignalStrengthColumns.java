/*
 * Reads the SignalStrength snapshot that TelephonyManager gives and exposes seven of its readings
 * as Integer columns. run must succeed before getValue is called, because getValue reads the
 * snapshot without a null check; MeasurementTask.Builder.build keeps that order by returning null
 * when run fails. getColumns hands out every SignalStrengthColumn, so fillValues writes one column
 * per constant, named after it.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The signal strength of the serving network (Android P and later).
 */
public final class SignalStrengthColumns extends MeasurementTask {

    /**
     * Null until a run succeeds; each later run replaces it.
     */
    private SignalStrength signalStrength;

    @Override
    public boolean run(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getSignalStrength exists only from API 28, so older devices fail here
        // and never call it.
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        signalStrength = tm.getSignalStrength();
        // A null snapshot counts as a failed read.
        return signalStrength != null;
    }

    @Override
    public ColumnSource[] getColumns() {
        return SignalStrengthColumn.values();
    }

    @Override
    public Object getValue(ColumnSource column) {
        // The cast holds for the columns that getColumns returns; a column from another enum would
        // throw ClassCastException.
        switch ((SignalStrengthColumn) column) {
            case CDMA_DBM:
                return signalStrength.getCdmaDbm();
            case CDMA_ECIO:
                return signalStrength.getCdmaEcio();
            case EVDO_DBM:
                return signalStrength.getEvdoDbm();
            case EVDO_ECIO:
                return signalStrength.getEvdoEcio();
            case EVDO_SNR:
                return signalStrength.getEvdoSnr();
            case GSM_BIT_ERROR_RATE:
                return signalStrength.getGsmBitErrorRate();
            case GSM_SIGNAL_STRENGTH:
                return signalStrength.getGsmSignalStrength();
            default:
                return null;
        }
    }

    /**
     * Every constant has Integer values and minimum version 3_000_000, and the constant name is
     * the column name that the switch above matches.
     */
    public enum SignalStrengthColumn implements ColumnSource {
        CDMA_DBM(3_000_000, Integer.class),
        CDMA_ECIO(3_000_000, Integer.class),
        EVDO_DBM(3_000_000, Integer.class),
        EVDO_ECIO(3_000_000, Integer.class),
        EVDO_SNR(3_000_000, Integer.class),
        GSM_BIT_ERROR_RATE(3_000_000, Integer.class),
        GSM_SIGNAL_STRENGTH(3_000_000, Integer.class);

        final Class valueType;
        final int minVersion;

        SignalStrengthColumn(int minVersion, Class valueType) {
            this.minVersion = minVersion;
            this.valueType = valueType;
        }

        @Override
        public final String getName() {
            return name();
        }

        @Override
        public final Class getValueType() {
            return valueType;
        }

        @Override
        public final int getMinVersion() {
            return minVersion;
        }
    }
}
