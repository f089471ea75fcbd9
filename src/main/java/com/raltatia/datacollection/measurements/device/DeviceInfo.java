/*
 * Turns each DeviceField into a string value for a collected row, reading build properties,
 * telephony state, preferences and the clock. It also decides which of several installed apps
 * should do the collecting. Most values are cached in static fields on first use, so telephony and
 * preferences are read at most once per process for them. DEVICE_ID_TIME and the run speed are
 * also persisted through Prefs and survive restarts. The raw telephony id is read only with
 * READ_PHONE_STATE and is kept as the hex digest from hashDeviceId, while shouldCollect relies
 * only on the package manager.
 */
package com.raltatia.datacollection.measurements.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.registry.Registry;
import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.Encoder;
import com.raltatia.datacollection.util.Prefs;
import com.raltatia.datacollection.util.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.List;
import java.util.Random;

/**
 * Specific information about the device. Where we can collect more information we should then add
 * more fields to this enumeration and {@link #getValue(DeviceField)}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DeviceInfo {


    // Static caches filled lazily by getValue, where null means not loaded yet; deviceId and
    // hashedDeviceId are also reloaded while empty. phoneType here is the text form and is
    // separate from the local int of the same name inside the DEVICE_ID case.
    private static String networkId, simNetworkId, deviceIdTime,
            deviceId, hashedDeviceId, phoneType, clientCode, typeAllocationCode, fcmId;

    private static final Random random = new Random();
    // -1 marks the speed as not yet loaded from preferences.
    private static int runSpeed = -1;

    // Each of the 8 characters is drawn from the 62-symbol alphabet with the shared Random, giving
    // 62^8, about 2.2×10^14, possible strings.
    private static String randomString(){
        // Random string of 8 characters
        char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    // Looks in memory, then in preferences under DEVICE_ID_TIME, and creates a new value only when
    // both are empty; apply writes it asynchronously. The value is the current epoch milliseconds
    // (currently 13 digits), an underscore and 8 random characters. Once saved, it is reused on
    // every later call.
    private static String getDeviceIdTime() {

        if(deviceIdTime != null) {
            return deviceIdTime;
        } else{
            Prefs instance = Prefs.Instance.INSTANCE;
            deviceIdTime = instance.prefs().getString("DEVICE_ID_TIME", null);
            if (deviceIdTime == null) {
                deviceIdTime = System.currentTimeMillis() + "_" + randomString();
                instance.prefs().edit().putString("DEVICE_ID_TIME", deviceIdTime).apply();
            }
            return deviceIdTime;
        }


    }

    // Recovers the creation time from the first 13 characters of that id, which for a stored value
    // of 13 digits, "_" and 8 characters is exactly the millisecond part. A value shorter than 13
    // characters or not numeric yields 0.
    public static long getDeviceIdTimestamp() {
        String deviceIdTime = getDeviceIdTime();
        long timestamp = 0;
        if(deviceIdTime.length() >= 13){
            try {
                timestamp = Long.parseLong(deviceIdTime.substring(0,13));
            } catch (StringIndexOutOfBoundsException | NumberFormatException ex){

            }
        }
        return timestamp;
    }

    // Sets both operator codes together, which is why getValue tests only networkId before reading
    // either one.
    private static void loadNetworkOperators() {
        TelephonyManager tm = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        networkId = tm.getNetworkOperator();
        simNetworkId = tm.getSimOperator();

    }

    // Always returns text: numbers are converted with String.valueOf, and a field without a case
    // returns the empty string. Several cases can still return null when the value is unavailable.
    public static String getValue(DeviceField deviceField) {
        String res;
        switch (deviceField) {

            case MODEL:
                res = Build.MODEL;
                break;

            case MANUFACTURER:
                res = Build.MANUFACTURER;
                break;

            case DEVICE_ID:
                /* IMEI for GSM and MEID or ESN for CDMA phones. Permission Required: READ_PHONE_STATE  */
                if((deviceId == null || deviceId.isEmpty())
                        && Registry.Holder.getInstance().hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                    // Reached only when no usable id is cached and READ_PHONE_STATE is granted.
                    TelephonyManager phoneManager = ((TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE));
                    // 0 equals PHONE_TYPE_NONE, so a missing TelephonyManager skips the id read
                    // below.
                    int phoneType = 0;
                    if(phoneManager != null){
                        phoneType = phoneManager.getPhoneType();
                    }
                    // the raw id is only read for CDMA and GSM phones
                    if (phoneType == TelephonyManager.PHONE_TYPE_CDMA || phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                        if (Registry.Holder.getInstance().hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                            deviceId = phoneManager.getDeviceId();
                        }
                    }
                }
                // The digest is computed once and then kept. A null deviceId makes hashDeviceId
                // return null, so the hash is retried on the next call, but an id read after a
                // hash is cached does not change it.
                if(hashedDeviceId == null || hashedDeviceId.isEmpty()){
                    hashedDeviceId = hashDeviceId(deviceId);
                }
                res = hashedDeviceId;
                break;

            case DEVICE_ID_TIME:
                res = getDeviceIdTime();
                break;

            case SERIAL:
                res = Build.SERIAL;
                break;

            case PHONE_TYPE:
                // Maps the phone type to a label once per process; a type without a named case is
                // stored as its number, so a type value of 4 becomes "4".
                if(phoneType == null) {
                    int type = ((TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
                    switch (type) {
                        case TelephonyManager.PHONE_TYPE_CDMA:
                            phoneType =  "CDMA";
                            break;

                        case TelephonyManager.PHONE_TYPE_GSM:
                            phoneType =  "GSM";
                            break;

                        case TelephonyManager.PHONE_TYPE_NONE:
                            phoneType =  "None";
                            break;

                        case TelephonyManager.PHONE_TYPE_SIP:
                            phoneType =  "SIP";
                            break;

                        default:
                            phoneType =  String.valueOf(type);
                    }

                }

                res = phoneType;
                break;

            case TOS_NETWORK_ID:

                if(networkId == null){
                    loadNetworkOperators();
                }
                res = networkId;
                break;

            case TOS_NETWORK_ID_SIM:
                // Tests networkId, not simNetworkId, because loadNetworkOperators fills both at
                // once.
                if(networkId == null){
                    loadNetworkOperators();
                }

                res = simNetworkId;
                break;

            case COLLECTION_SPEED:
                res = String.valueOf(getRunSpeed());
                break;

            case TOS_TIME:
                res = String.valueOf(System.currentTimeMillis());
                break;

            case CLIENT_CODE:
                // clientCode is private and assigned only here in this class, so this case always
                // yields MET.
                if(clientCode == null) {
                    // defaults to MET
                    clientCode = "MET";
                }
                res = clientCode;
                break;
            case TYPE_ALLOCATION_CODE:
                // Reads the raw id only when permitted and not yet cached, and keeps its first 8
                // characters, so "123456789012345" becomes "12345678". A shorter id is kept whole,
                // and a null id leaves the field null so it is tried again.
                if (typeAllocationCode == null && Registry.Holder.getInstance().hasPermission(Manifest.permission.READ_PHONE_STATE)){
                    TelephonyManager tm = (TelephonyManager) App.context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    String tac = tm.getDeviceId();
                    if (tac != null && tac.length() >= 8){
                        typeAllocationCode = tac.substring(0, 8);
                    } else {
                        typeAllocationCode = tac;
                    }
                }
                res = typeAllocationCode;
                break;

            case PACKAGE_NAME:
                res =  App.context != null ? App.context.getPackageName() : null;
                break;

            case FCM_ID:
                if(fcmId == null) {
                    // The "" default makes fcmId non-null after the first read, so a value saved
                    // later under fcmId is not picked up until the process restarts.
                    fcmId = Prefs.getPreferences().getString("fcmId", "");
                }

                res = fcmId;
                break;

            case ANDROID_TARGET_SDK:
                res = String.valueOf(Utils.getTargetSdkVersion(App.context));
                break;

            case TOS_APP_VERSION_CODE:
                // Fixed text, the same literal as APP_VRS_CODE in ClientInfo.
                res = "67.12";
                break;

            default:
                res = "";

        }
        return res;
    }

    /**
     * @param speed the speed to save
     */
    public static void setRunSpeed(int speed) {
        // The memory copy is updated first so getRunSpeed returns the new value without reading
        // preferences; apply then persists it under runSpeed.
        runSpeed = speed;
        Prefs.getPreferences().edit().putInt("runSpeed", runSpeed).apply();
    }

    public static int getRunSpeed() {
        // The first call loads from preferences, defaulting to 2 when nothing was saved; later
        // calls use the cached value.
        if (runSpeed == -1) {
            runSpeed = Prefs.getPreferences().getInt("runSpeed", 2);
        }
        return runSpeed;
    }



    /**
     * Encode a device id to hide what it is but still be able to test uniqueness
     *
     * @param deviceID original device's id
     * @return the encoded/hashed one
     */
    private static String hashDeviceId(@Nullable String deviceID) {
        // Bytes come from the platform default charset. Algorithms are tried in the order MD5,
        // MD2, SHA-512, SHA-256, and the first one available is used.
        if (deviceID == null) {
            return null;
        }

        byte[] bytes = deviceID.getBytes();
        try {
            MessageDigest algorithm;
            if (isAlgorithmAvailable("MD5")) {
                algorithm = MessageDigest.getInstance("MD5");
            } else if (isAlgorithmAvailable("MD2")) {
                algorithm = MessageDigest.getInstance("MD2");
            } else if (isAlgorithmAvailable("SHA-512")) {
                algorithm = MessageDigest.getInstance("SHA-512");
            } else if (isAlgorithmAvailable("SHA-256")) {
                algorithm = MessageDigest.getInstance("SHA-256");
            } else {
                throw new NoSuchAlgorithmException();
            }
            assert algorithm != null;
            algorithm.update(bytes);
            byte digest[] = algorithm.digest();
            // Each byte is written with toHexString(0xFF & b), which emits no leading zero, so the
            // bytes 0x0A and 0xFF give "aff" and the result length varies between ids.
            StringBuilder hexString = new StringBuilder();
            for (byte digestElement : digest) {
                hexString.append(
                        Integer.toHexString(0xFF & digestElement)
                );
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // When none of the four algorithms exists, the raw bytes go to Encoder.encode with an
            // empty second argument instead of being digested.
            return Encoder.encode(bytes, "");
        }

    }

    private static boolean isAlgorithmAvailable(String algName) {
        try {
            MessageDigest.getInstance(algName);
            return true;
        } catch (NoSuchAlgorithmException ignored) {
            return false;
        }

    }

    // Picks at most one collector among apps on the device. A null context returns false, and
    // com.staircase3.raltatia always returns true. For any other app, the presence of
    // com.staircase3.raltatia blocks it, then com.raltatia.wifi wins, then the speed test package,
    // then the alphabetically first other package with a receiver for
    // com.raltatia.IS_DATA_COLLECTOR. For example, with receivers only in com.b.app and com.a.app
    // and none of the named apps present, only com.a.app returns true.
    public static boolean shouldCollect(Context context) {

        if (context == null) {
            return false;
        }

        String pkgName = context.getApplicationInfo().packageName;

        // This app always collects.
        if (pkgName.equals("com.staircase3.raltatia")) {
            return true;
        }

        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("com.raltatia.IS_DATA_COLLECTOR", null);

        // A named app counts as present either when the package manager finds it installed or when
        // it registers a receiver for the action; the loop below sets the same flags from receiver
        // hits.
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(intent, 0);
        boolean wifi = isPackageInstalled("com.raltatia.wifi", pm);
        boolean sbid = isPackageInstalled("com.staircase3.raltatia", pm);
        boolean speed = isPackageInstalled("meteor.test.and.grade.internet.connection.speed", pm);

        String bestPackage = null;
        for (ResolveInfo entry : matches) {
            String entryPkg = entry.activityInfo.packageName;
            switch (entryPkg) {
                case "com.staircase3.raltatia":
                    sbid = true;
                    break;
                case "com.raltatia.wifi":
                    wifi = true;
                    break;
                case "meteor.test.and.grade.internet.connection.speed":
                    speed = true;
                    break;

                default:
                    // compareTo is plain string order. An app without such a receiver never
                    // becomes bestPackage, and with no other receivers bestPackage stays null, so
                    // the final check returns false.
                    if (bestPackage == null || entryPkg.compareTo(bestPackage) < 0) {
                        bestPackage = entryPkg;
                    }
            }
        }

        if (sbid) {
            // never collect while com.staircase3.raltatia is present
            return false;
        }

        if (pkgName.equals("com.raltatia.wifi")) {
            return true;
        }

        if (wifi) {
            // com.raltatia.wifi is preferred as collector
            return false;
        }

        if (pkgName.equals("meteor.test.and.grade.internet.connection.speed")) {
            return true;
        }

        if (speed) {
            // the speed test app is preferred over the remaining apps
            return false;
        }

        // otherwise the alphabetically first data collector collects
        return pkgName.equals(bestPackage);
    }

    // NameNotFoundException from the lookup is taken to mean the package is not installed.
    private static boolean isPackageInstalled(String pkgName, PackageManager pm) {
        try {
            pm.getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    // Each constant pairs a minVersion with a declared value type, and getName returns the
    // constant name unchanged.
    public enum DeviceField implements ColumnSource {
        MODEL(3_000_000, String.class),
        MANUFACTURER(3_000_000, String.class),
        DEVICE_ID(3_000_000, String.class),
        DEVICE_ID_TIME(3_009_000, String.class),
        SERIAL(3_009_000, String.class),
        TOS_APP_VERSION_CODE(3_000_000, String.class),
        PHONE_TYPE(3_006_000, String.class),
        TOS_NETWORK_ID(3_000_000, String.class),
        TOS_NETWORK_ID_SIM(3_000_000, String.class),
        COLLECTION_SPEED(3_002_000, Integer.class),
        TOS_TIME(3_005_000, Time.class),
        CLIENT_CODE(3_006_000, String.class),
        TYPE_ALLOCATION_CODE(3_009_000, String.class),
        PACKAGE_NAME(3_023_000, String.class),
        FCM_ID(3_023_000, String.class),
        ANDROID_TARGET_SDK(3_024_000, Integer.class)
        ;

        final Class valueType;
        final int minVersion;

        DeviceField(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }

        @NonNull
        public final String getName() {
            return name();
        }

        @NonNull
        public final Class getValueType() {
            return valueType;
        }

        @Override
        public final int getMinVersion() {
            return minVersion;
        }
    }

}
