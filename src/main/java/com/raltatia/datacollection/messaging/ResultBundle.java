/*
 * Wraps a result message and its device info into one bundle for a listening client, nesting each
 * one's own bundle under its key.
 */
package com.raltatia.datacollection.messaging;

import android.os.Bundle;

import com.raltatia.datacollection.measurements.data.DeviceInfo;

/**
 * A measurement with the device it was taken on: "result" and "device".
 */
public final class ResultBundle implements Payload {

    private final ResultMessage result;
    private final DeviceInfo device;

    public ResultBundle(ResultMessage result, DeviceInfo device) {
        this.result = result;
        this.device = device;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Both fields must be non-null, since each toBundle call runs unchecked.
        bundle.putBundle("result", result.toBundle());
        bundle.putBundle("device", device.toBundle());
        return bundle;
    }
}
