package com.raltatia.datacollection.messaging;

import android.os.Bundle;

import com.raltatia.datacollection.measurements.data.MeasurementItem;

/**
 * One list item as a bundle: its values under their names and its kind under "kind".
 */
public final class MeasurementItemMessage implements Payload {

    private final MeasurementItem item;

    public MeasurementItemMessage(MeasurementItem item) {
        this.item = item;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = ResultMessage.valuesBundle(item.values);
        bundle.putString("kind", item.kind);
        return bundle;
    }
}
