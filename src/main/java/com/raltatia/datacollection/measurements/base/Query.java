/*
 * Records the type name of the active network, as NetworkInfo.getTypeName gives it, in the
 * NETWORK_CONNECTION_TYPE column; QueryBuilder creates it and MeasurementTask.Builder runs it.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raltatia.datacollection.measurements.tables.CellTableSchemas;
import com.raltatia.datacollection.util.ColumnSource;

/**
 * Asks the connectivity service which kind of connection is active.
 */
public final class Query extends MeasurementTask {

    private String connectionType;

    @Override
    @SuppressWarnings("MissingPermission")
    public boolean run(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected is stored as "NONE", the same as having no
        // network at all.
        connectionType = info != null && info.isConnected() ? info.getTypeName() : "NONE";
        // Fails only when the connectivity service is missing; then build gives null and nothing
        // is written.
        return cm != null;
    }

    @Override
    public ColumnSource[] getColumns() {
        return new ColumnSource[]{CellTableSchemas.Column.NETWORK_CONNECTION_TYPE};
    }

    @Override
    public Object getValue(ColumnSource column) {
        // One value serves any column asked for, since getColumns names a single column.
        return connectionType;
    }
}
