/*
 * Gathers network-side values for a measurement: operator names, the MCC and MNC of the default
 * data subscription, a location snapshot and roaming state, plus the list of UTM column keys. The
 * subscription code and location are cached in instance fields once found, while operator names
 * are refreshed on each loadOperatorNames call. Location, settings and roaming each create a
 * builder, set its listener to null and cast the result of build() to the columns type they
 * expect. NetworkField declares the columns with a minVersion and value type.
 */
package com.raltatia.datacollection.measurements.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.registry.Registry;
import com.raltatia.datacollection.measurements.base.LocationBuilder;
import com.raltatia.datacollection.measurements.base.LocationColumns;
import com.raltatia.datacollection.measurements.base.QueryBuilder;
import com.raltatia.datacollection.measurements.base.Query;
import com.raltatia.datacollection.measurements.base.RoamingBuilder;
import com.raltatia.datacollection.measurements.base.CellularColumns;
import com.raltatia.datacollection.util.ColumnSource;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Network operator details, the default data subscription code and related measurement fields.
 */
@SuppressWarnings("WeakerAccess")
public final class NetworkDetails {

    @Nullable
    public String networkName;


    @Nullable
    public String simOperatorName;

    @Nullable
    private String mccMnc;
    private Query query;
    private LocationColumns location;

    /**
     * Field initializers run in declaration order, so utmParams must stay above utmKeys. If it
     * were moved below, Arrays.asList would receive null and construction would throw
     * NullPointerException. utmKeys is a modifiable copy holding the five UTM constants.
     */
    private final NetworkField[] utmParams = new NetworkField[]{
            NetworkField.UTM_SOURCE, NetworkField.UTM_MEDIUM, NetworkField.UTM_TERM,
            NetworkField.UTM_CONTENT, NetworkField.UTM_CAMPAIGN
    };
    public final ArrayList<NetworkField> utmKeys = new ArrayList<>(Arrays.asList(utmParams));

    /**
     * Loads the network and SIM operator names.
     */
    public final void loadOperatorNames() {
        // Each call overwrites both names with the current operator values.
        TelephonyManager tm = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        networkName = tm.getNetworkOperatorName();
        simOperatorName = tm.getSimOperatorName();
        new StringBuilder("mNetworkName ").append(networkName);
    }

    /**
     * @return MCC and MNC of the default data subscription, or null on
     * fail or SDK < 24
     */
    @SuppressWarnings("MissingPermission")
    @Nullable
    @SuppressLint("NewApi")
    public final String getSubscriptionCode() {
        // The code is cached once found. Below API 24 (N) or without READ_PHONE_STATE, the method
        // returns null and tries again on the next call.
        if (mccMnc == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return null;
            }

            Registry ref = Registry.Holder.getInstance();
            if (ref.hasPermission(Manifest.permission.READ_PHONE_STATE)) {

                try {
                    SubscriptionInfo sim;
                    SubscriptionManager subscriptionManager = (SubscriptionManager) App.context
                            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    if (subscriptionManager != null) {

                        int simSubscript = SubscriptionManager.getDefaultDataSubscriptionId();
                        // The middle clause always passes because string concatenation never
                        // yields null; it only stores the code, so MCC 310 and MNC 260 give
                        // "310260". When no active subscription matches the default data id,
                        // mccMnc stays null.
                        if ((sim = subscriptionManager.getActiveSubscriptionInfo(simSubscript)) != null &&
                                (mccMnc = "" + sim.getMcc() + sim.getMnc()) != null &&
                                mccMnc.equals("null")) {
                            mccMnc = null;
                        }
                    }
                } catch (NoClassDefFoundError ignored) {
                    // dual sim info class does not exist
                }

            }
        }
        return mccMnc;
    }


    /**
     * Built once per instance and then reused, so later calls return the first snapshot.
     */
    public final LocationColumns getLocation() {
        if (location == null) {
            LocationBuilder locationBuilder = new LocationBuilder();
            locationBuilder.setListener(null);

            location = (LocationColumns) locationBuilder.build();
        }
        return location;
    }

    @Nullable
    public static Integer booleanToInt(@Nullable Boolean bool) {
        // null stays null, true becomes 1 and false becomes 0.
        return bool == null ? null : bool ? 1 : 0;
    }



    @Nullable
    @SuppressWarnings("WeakerAccess")
    public final Object getSetting(String name) {
        // The returned value comes only from Registry; the Query built here is stored in the query
        // field and replaced on every call.
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.setListener(null);

        query = (Query) queryBuilder.build();
        return Registry.Holder.getInstance().getValue(name);
    }




    public static Boolean isNetworkRoaming() {
        // A new builder runs on every call, so the roaming state is never cached and each call
        // takes a fresh reading.
        RoamingBuilder roamingBuilder = new RoamingBuilder();
        roamingBuilder.setListener(null);
        CellularColumns cellularColumns = (CellularColumns) roamingBuilder.build();

        Boolean result = null;
        try {
            result = (Boolean) cellularColumns.getValue(CellularColumns.CellularColumn.IS_NETWORK_ROAMING);
        } catch (ClassCastException | NullPointerException cce) {
            // ignore will return null | Boolean, no handling needed
        }
        return result;
    }




    /**
     * The constructor takes minVersion first and the value type second. The minVersion values are
     * written without digit separators but use the same scale as the other field enums, so 3019000
     * equals 3_019_000.
     */
    public enum NetworkField implements ColumnSource {

        UTM_SOURCE(3019000, String.class),
        UTM_MEDIUM(3019000, String.class),
        UTM_TERM(3019000, String.class),
        UTM_CONTENT(3019000, String.class),
        UTM_CAMPAIGN(3019000, String.class),
        PM_READ_PHONE_STATE(3028000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3028000, Integer.class),
        PM_ACCESS_COARSE_LOCATION(3028000, Integer.class),
        IS_NETWORK_ROAMING(3028000, Boolean.class),
        IS_CORE_ENABLED(3028000, Boolean.class),
        IS_SPEED_CELL_ENABLED(3028000, Boolean.class),
        IS_SPEED_WIFI_ENABLED(3028000, Boolean.class),
        TOS_NETWORK_NAME(3028000, String.class),
        TOS_NETWORK_NAME_SIM(3028000, String.class),
        TOS_SB_NETWORK_ID(3028000, String.class),
        TOS_LATITUDE(3029000, Double.class),
        TOS_LONGITUDE(3029000, Double.class)
        ;
        private final Class valueType;
        private final int minVersion;

        NetworkField(int minVersion, Class valueType) {

            this.minVersion = minVersion;
            this.valueType = valueType;
        }

        @Override
        @NonNull
        public final String getName() {
            return name();
        }

        @NonNull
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
