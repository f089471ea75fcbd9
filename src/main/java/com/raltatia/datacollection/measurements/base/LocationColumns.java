package com.raltatia.datacollection.measurements.base;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.raltatia.datacollection.registry.Registry;
import com.raltatia.datacollection.util.ColumnSource;

/**
 * The last known location of the device, from the freshest of the enabled providers.
 */
public final class LocationColumns extends MeasurementTask {

    private static Location lastLocation;
    private Location location;

    /**
     * The location of the latest run that found one.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public boolean run(Context context) {
        Registry registry = Registry.Holder.getInstance();
        if (!registry.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !registry.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate != null && (location == null || candidate.getTime() > location.getTime())) {
                    location = candidate;
                }
            }
        } catch (SecurityException ignored) {
            // permission withdrawn meanwhile
        }
        if (location != null) {
            lastLocation = location;
        }
        return location != null;
    }

    @Override
    public ColumnSource[] getColumns() {
        return LocationColumn.values();
    }

    @Override
    public Object getValue(ColumnSource column) {
        switch ((LocationColumn) column) {
            case LATITUDE:
                return location.getLatitude();
            case LONGITUDE:
                return location.getLongitude();
            case LOC_AGE:
                return System.currentTimeMillis() - location.getTime();
            default:
                return null;
        }
    }

    public enum LocationColumn implements ColumnSource {
        LATITUDE(3_000_000, Double.class),
        LONGITUDE(3_000_000, Double.class),
        LOC_AGE(3_000_000, Long.class);

        final Class valueType;
        final int minVersion;

        LocationColumn(int minVersion, Class valueType) {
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
