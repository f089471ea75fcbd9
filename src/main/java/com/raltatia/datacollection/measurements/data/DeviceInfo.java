/*
 * Captures the device model, maker, SDK level and app package through current, and turns them into
 * a Bundle for the messaging Payload interface. The fields are final, so each object keeps the
 * values of the moment it was created.
 */
package com.raltatia.datacollection.measurements.data;

import android.os.Build;
import android.os.Bundle;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.messaging.Payload;

/**
 * The device a measurement was taken on, as sent to listening clients.
 */
public final class DeviceInfo implements Payload {

    public final String model;
    public final String manufacturer;
    public final int sdk;
    public final String packageName;

    private DeviceInfo(String model, String manufacturer, int sdk, String packageName) {
        this.model = model;
        this.manufacturer = manufacturer;
        this.sdk = sdk;
        this.packageName = packageName;
    }

    public static DeviceInfo current() {
        // The package stays null when App.context is not set.
        return new DeviceInfo(Build.MODEL, Build.MANUFACTURER, Build.VERSION.SDK_INT,
                App.context != null ? App.context.getPackageName() : null);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The keys are fixed: the package goes under "package", not under the field's name, and
        // receivers must read these exact keys.
        bundle.putString("model", model);
        bundle.putString("manufacturer", manufacturer);
        bundle.putInt("sdk", sdk);
        bundle.putString("package", packageName);
        return bundle;
    }
}
