/*
 * Exercises DeviceInfo's choice of which installed app does the collecting, and the hashing of the
 * device id. The tests change one shared package-manager shadow. install adds a package, and
 * collector registers an activity that answers the "com.raltatia.IS_DATA_COLLECTOR" intent. as
 * wraps the app so that getApplicationInfo reports another package name, which lets one process
 * ask shouldCollect as each competing app. Installs build up within a test, so the order of the
 * steps decides what each assert sees.
 */
package com.raltatia.datacollection.measurements.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by install and collector, so every package they add is visible to the later
     * shouldCollect calls in the same test.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /** The speed app collects unless the Wi-Fi app is there, which gives way to the raltatia app. */
    @Test
    public void preferredCollectorsComeFirst() {
        assertTrue(DeviceInfo.shouldCollect(app));
        install("com.raltatia.wifi");
        assertFalse(DeviceInfo.shouldCollect(app));
        // The same check asked as the Wi-Fi app is true, so the Wi-Fi app takes over from the
        // speed app rather than no app collecting.
        assertTrue(DeviceInfo.shouldCollect(as("com.raltatia.wifi")));
        install("com.staircase3.raltatia");
        assertFalse(DeviceInfo.shouldCollect(as("com.raltatia.wifi")));
        assertTrue(DeviceInfo.shouldCollect(as("com.staircase3.raltatia")));
    }

    /** Other collectors give way to the speed app, then to the alphabetically first collector. */
    @Test
    public void otherCollectorsTakeTurnsByName() {
        collector("com.b.app");
        collector("com.a.app");
        // While the speed app's own package is installed, even the alphabetically first collector
        // gives way to it.
        assertFalse(DeviceInfo.shouldCollect(as("com.a.app")));
        // Removing the speed app's package leaves only com.a.app and com.b.app, so the name order
        // decides between them.
        packages.removePackage(app.getPackageName());
        assertTrue(DeviceInfo.shouldCollect(as("com.a.app")));
        assertFalse(DeviceInfo.shouldCollect(as("com.b.app")));
    }

    /** A GSM phone's id is read, with the phone-state permission, and only its hash is given. */
    @Test
    public void deviceIdOfAGsmPhoneIsHashed() {
        // getValue takes no context and reads through App.context, so it must be set first.
        App.context = app;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setDeviceId("356938035643809");
        String hashed = DeviceInfo.getValue(DeviceInfo.DeviceField.DEVICE_ID);
        assertNotNull(hashed);
        // Only that the raw id is not returned is checked, not which hash is used.
        assertNotEquals("356938035643809", hashed);
    }

    /**
     * Only getApplicationInfo is overridden; every other call goes to the real app, including the
     * package manager that the helpers fill.
     */
    private Context as(final String packageName) {
        return new ContextWrapper(app) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                ApplicationInfo info = new ApplicationInfo();
                info.packageName = packageName;
                return info;
            }
        };
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        // Both package-name fields are set so that a lookup through PackageInfo or through its
        // ApplicationInfo finds the same name.
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
    }

    private void collector(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Collector";
        // Collectors are found by intent resolution, not by install, so these packages appear only
        // as answers to that intent.
        packages.addResolveInfoForIntent(new Intent("com.raltatia.IS_DATA_COLLECTOR"), info);
    }
}
