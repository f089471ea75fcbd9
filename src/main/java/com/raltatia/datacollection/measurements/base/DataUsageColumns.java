package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.net.TrafficStats;

import com.raltatia.datacollection.util.ColumnSource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Bytes and packets (from TrafficStats) and drops (from /proc/net/dev) sent and received over
 * Wi-Fi and cellular: the totals since boot and the change since the previous run.
 */
public final class DataUsageColumns extends NetworkMeasurement {

    private final Map<DataUsageKey, Long> values = new EnumMap<>(DataUsageKey.class);

    @Override
    public boolean run(Context context) {
        Long[] drops = readDrops();
        totals(DataUsageKey.DT_TOT_TX_BYTES_CELL, DataUsageKey.DT_TOT_TX_BYTES_WIFI, TrafficStats.getMobileTxBytes(), TrafficStats.getTotalTxBytes());
        totals(DataUsageKey.DT_TOT_RX_BYTES_CELL, DataUsageKey.DT_TOT_RX_BYTES_WIFI, TrafficStats.getMobileRxBytes(), TrafficStats.getTotalRxBytes());
        totals(DataUsageKey.DT_TOT_TX_PACKETS_CELL, DataUsageKey.DT_TOT_TX_PACKETS_WIFI, TrafficStats.getMobileTxPackets(), TrafficStats.getTotalTxPackets());
        totals(DataUsageKey.DT_TOT_RX_PACKETS_CELL, DataUsageKey.DT_TOT_RX_PACKETS_WIFI, TrafficStats.getMobileRxPackets(), TrafficStats.getTotalRxPackets());
        values.put(DataUsageKey.DT_TOT_RX_DROPS_WIFI, drops[0]);
        values.put(DataUsageKey.DT_TOT_TX_DROPS_WIFI, drops[1]);
        values.put(DataUsageKey.DT_TOT_RX_DROPS_CELL, drops[2]);
        values.put(DataUsageKey.DT_TOT_TX_DROPS_CELL, drops[3]);
        for (DataUsageKey key : DataUsageKey.values()) {
            if (key.total != null) {
                values.put(key, delta(key.name(), values.get(key.total)));
            }
        }
        return true;
    }

    /**
     * Wi-Fi is what the device counted beyond the mobile interfaces; -1 marks an unsupported
     * counter and gives no value.
     */
    private void totals(DataUsageKey cellKey, DataUsageKey wifiKey, long mobile, long total) {
        if (mobile >= 0) {
            values.put(cellKey, mobile);
        }
        if (mobile >= 0 && total >= mobile) {
            values.put(wifiKey, total - mobile);
        }
    }

    /**
     * Received and sent drops of the Wi-Fi and then the cellular interfaces; null where the device
     * has no such interface or the interface table can't be read.
     */
    private static Long[] readDrops() {
        Long[] drops = new Long[4];
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String[] fields = line.substring(colon + 1).trim().split("\\s+");
                int offset = name.startsWith("wlan") ? 0
                        : name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("wwan") ? 2 : -1;
                if (offset >= 0 && fields.length > 11) {
                    drops[offset] = (drops[offset] == null ? 0 : drops[offset]) + Long.parseLong(fields[3]);
                    drops[offset + 1] = (drops[offset + 1] == null ? 0 : drops[offset + 1]) + Long.parseLong(fields[11]);
                }
            }
        } catch (IOException | NumberFormatException e) {
            return new Long[4];
        }
        return drops;
    }

    @Override
    public ColumnSource[] getColumns() {
        return DataUsageKey.values();
    }

    @Override
    public Object getValue(ColumnSource column) {
        return values.get(column);
    }

    public enum DataUsageKey implements ColumnSource {
        DT_TOT_TX_BYTES_WIFI(null),
        DT_TOT_RX_BYTES_WIFI(null),
        DT_TOT_TX_BYTES_CELL(null),
        DT_TOT_RX_BYTES_CELL(null),
        DT_TOT_TX_DROPS_WIFI(null),
        DT_TOT_TX_PACKETS_WIFI(null),
        DT_TOT_TX_DROPS_CELL(null),
        DT_TOT_TX_PACKETS_CELL(null),
        DT_TOT_RX_DROPS_WIFI(null),
        DT_TOT_RX_PACKETS_WIFI(null),
        DT_TOT_RX_DROPS_CELL(null),
        DT_TOT_RX_PACKETS_CELL(null),
        DT_DELTA_TX_BYTES_WIFI(DT_TOT_TX_BYTES_WIFI),
        DT_DELTA_RX_BYTES_WIFI(DT_TOT_RX_BYTES_WIFI),
        DT_DELTA_TX_BYTES_CELL(DT_TOT_TX_BYTES_CELL),
        DT_DELTA_RX_BYTES_CELL(DT_TOT_RX_BYTES_CELL),
        DT_DELTA_TX_DROPS_WIFI(DT_TOT_TX_DROPS_WIFI),
        DT_DELTA_TX_PACKETS_WIFI(DT_TOT_TX_PACKETS_WIFI),
        DT_DELTA_TX_DROPS_CELL(DT_TOT_TX_DROPS_CELL),
        DT_DELTA_TX_PACKETS_CELL(DT_TOT_TX_PACKETS_CELL),
        DT_DELTA_RX_DROPS_WIFI(DT_TOT_RX_DROPS_WIFI),
        DT_DELTA_RX_PACKETS_WIFI(DT_TOT_RX_PACKETS_WIFI),
        DT_DELTA_RX_DROPS_CELL(DT_TOT_RX_DROPS_CELL),
        DT_DELTA_RX_PACKETS_CELL(DT_TOT_RX_PACKETS_CELL);

        /**
         * The total a delta key is taken from; null for the totals.
         */
        final DataUsageKey total;

        DataUsageKey(DataUsageKey total) {
            this.total = total;
        }

        @Override
        public final String getName() {
            return name();
        }

        @Override
        public final Class getValueType() {
            return Long.class;
        }

        @Override
        public final int getMinVersion() {
            return 3_000_000;
        }
    }
}
