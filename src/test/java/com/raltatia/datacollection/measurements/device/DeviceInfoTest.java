package com.raltatia.datacollection.measurements.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /** The speed app collects unless the Wi-Fi app is there, which gives way to the raltatia app. */
    @Test
    public void preferredCollectorsComeFirst() {
        assertTrue(DeviceInfo.shouldCollect(app));
        install("com.raltatia.wifi");
        assertFalse(DeviceInfo.shouldCollect(app));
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
        assertFalse(DeviceInfo.shouldCollect(as("com.a.app")));
        packages.removePackage(app.getPackageName());
        assertTrue(DeviceInfo.shouldCollect(as("com.a.app")));
        assertFalse(DeviceInfo.shouldCollect(as("com.b.app")));
    }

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
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
    }

    private void collector(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Collector";
        packages.addResolveInfoForIntent(new Intent("com.raltatia.IS_DATA_COLLECTOR"), info);
    }
}
