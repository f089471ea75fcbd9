package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.data.MeasurementItem;
import com.raltatia.datacollection.util.ColumnSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The serving network's roaming state and CDMA cell, and every cell in view as an item.
 */
public final class CellularColumns extends MeasurementTask {

    private boolean roaming;
    private CellInfoCdma cdmaCell;
    private final List<Measurement> cells = new ArrayList<>();

    @Override
    @SuppressWarnings("MissingPermission")
    public boolean run(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }
        roaming = tm.isNetworkRoaming();
        List<CellInfo> infos = null;
        try {
            infos = tm.getAllCellInfo();
        } catch (SecurityException ignored) {
            // without the location permission only the roaming state is known
        }
        if (infos != null) {
            for (CellInfo info : infos) {
                if (info instanceof CellInfoCdma && info.isRegistered()) {
                    cdmaCell = (CellInfoCdma) info;
                }
                addCell(info);
            }
        }
        return true;
    }

    private void addCell(CellInfo info) {
        CellSignalStrength strength;
        String type;
        if (info instanceof CellInfoGsm) {
            type = "GSM";
            strength = ((CellInfoGsm) info).getCellSignalStrength();
        } else if (info instanceof CellInfoCdma) {
            type = "CDMA";
            strength = ((CellInfoCdma) info).getCellSignalStrength();
        } else if (info instanceof CellInfoLte) {
            type = "LTE";
            strength = ((CellInfoLte) info).getCellSignalStrength();
        } else if (info instanceof CellInfoWcdma) {
            type = "WCDMA";
            strength = ((CellInfoWcdma) info).getCellSignalStrength();
        } else {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("CELL_TYPE", type);
        values.put("REGISTERED", info.isRegistered() ? 1 : 0);
        values.put("DBM", strength.getDbm());
        values.put("ASU", strength.getAsuLevel());
        values.put("LEVEL", strength.getLevel());
        cells.add(new MeasurementItem("cell", values));
    }

    @Override
    public List<Measurement> getItems() {
        return cells;
    }

    @Override
    public ColumnSource[] getColumns() {
        return CellularColumn.values();
    }

    @Override
    public Object getValue(ColumnSource column) {
        if (column == CellularColumn.IS_NETWORK_ROAMING) {
            return roaming;
        }
        if (cdmaCell == null) {
            return null;
        }
        CellIdentityCdma identity = cdmaCell.getCellIdentity();
        CellSignalStrengthCdma strength = cdmaCell.getCellSignalStrength();
        switch ((CellularColumn) column) {
            case CDMA_LAT:
                return identity.getLatitude();
            case CDMA_LNG:
                return identity.getLongitude();
            case CDMA_SYS_ID:
                return identity.getSystemId();
            case CDMA_NET_ID:
                return identity.getNetworkId();
            case CDMA_BSID:
                return identity.getBasestationId();
            case CS_CDMA_ASU:
                return strength.getAsuLevel();
            case CS_CDMA_DBM:
                return strength.getCdmaDbm();
            case CS_CDMA_ECIO:
                return strength.getCdmaEcio();
            default:
                return null;
        }
    }

    public enum CellularColumn implements ColumnSource {
        IS_NETWORK_ROAMING(3_028_000, Boolean.class),
        CDMA_LAT(3_000_000, Integer.class),
        CDMA_LNG(3_000_000, Integer.class),
        CDMA_SYS_ID(3_000_000, Integer.class),
        CDMA_NET_ID(3_000_000, Integer.class),
        CDMA_BSID(3_000_000, Integer.class),
        CS_CDMA_ASU(3_000_000, Integer.class),
        CS_CDMA_DBM(3_000_000, Integer.class),
        CS_CDMA_ECIO(3_000_000, Integer.class);

        final Class valueType;
        final int minVersion;

        CellularColumn(int minVersion, Class valueType) {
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
