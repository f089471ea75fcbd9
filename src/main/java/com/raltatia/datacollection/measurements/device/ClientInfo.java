/*
 * Builds one row of client build, platform and configuration values keyed by the ClientField
 * constants, plus the column text and upgrade statements for those constants at a given database
 * version. fillValues walks the enum in declaration order, asks getFieldValue for each value and
 * hands the name and value to FieldUtil.putValue. The two schema helpers pass the whole enum to
 * FieldUtil instead. Values come from fixed literals, Build, this app's own package info through
 * App.context, and the AppConfig singleton.
 */
package com.raltatia.datacollection.measurements.device;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.configuration.AppConfig;
import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.util.List;

public final class ClientInfo {

    /**
     * Passes all nine ClientField constants and the version straight to FieldUtil, so a constant
     * added to the enum reaches this call without further changes.
     */
    public static String getAddedColumnDefs(int dbVersionBeingAdded) {
        return FieldUtil.getAddedColumnDefs(ClientField.values(), dbVersionBeingAdded);
    }

    @NonNull
    public static List<String> upgradeSql(int dbVersionBeingAdded, int prevVersion,
                                          String table, int layout) {
        return FieldUtil.upgradeSql(dbVersionBeingAdded, prevVersion, table, ClientField.values(),
                layout);
    }

    /**
     * Fills the caller's ContentValues in place and returns that same object. It writes nine
     * entries, one per constant, each keyed by the constant's name. A null from getFieldValue,
     * such as a missing version code, is passed on to putValue as null.
     */
    @NonNull
    public static ContentValues fillValues(@NonNull ContentValues values) {
        for (ClientField field : ClientField.values()) {
            FieldUtil.putValue(values, field.getName(), getFieldValue(field));
        }
        return values;
    }

    public static Object getFieldValue(@NonNull ColumnSource field) {
        Object clientValue = null;
        // The cast means any ColumnSource that is not a ClientField throws ClassCastException
        // here, and a constant without a case leaves the value null.
        switch ((ClientField) field) {
            case APP_VRS_CODE:
                clientValue = "67.12";
                break;
            case DC_VRS_CODE:
                clientValue = "67.12";
                break;
            case DB_VRS_CODE:
                clientValue = 3030000;
                break;
            case CLIENT_VRS_CODE:
                clientValue = getVersionCode();
                break;
            case ANDROID_VRS:
                clientValue = Build.VERSION.RELEASE;
                break;
            case ANDROID_SDK:
                clientValue = Build.VERSION.SDK_INT;
                break;
            case COHORT_ID:
                // The three configuration values are read from AppConfig on every call rather than
                // cached, so the next row shows any change in config.
                clientValue = AppConfig.getInstance().config.getCohortId();
                break;
            case CONFIG_REVISION:
                clientValue = AppConfig.getInstance().config.getConfigRevision();
                break;
            case CONFIG_ID:
                clientValue = AppConfig.getInstance().config.getConfigId();
        }
        return clientValue;
    }

    @Nullable
    private static Integer getVersionCode(){
        Context context = App.context;
        Integer versionCode = null;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }


    public enum ClientField implements ColumnSource {
        APP_VRS_CODE(3_000_000, String.class),
        DC_VRS_CODE(3_000_000, String.class),
        DB_VRS_CODE(3_003_000, String.class),
        ANDROID_VRS(3_000_000, String.class),
        ANDROID_SDK(3_000_000, Integer.class),
        CLIENT_VRS_CODE(3_029_000, Integer.class),
        COHORT_ID(3_030_000,String.class),
        CONFIG_REVISION(3_030_000,Integer.class),
        CONFIG_ID(3_030_000, Integer.class)
        ;
        final Class valueType;
        final int minVersion;
        ClientField(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }
        @NonNull
        @Override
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
