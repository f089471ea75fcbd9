package com.raltatia.datacollection.messaging;

import android.os.Bundle;

/**
 * The data of one message 5, between the 4 that opens a list and the 6 that closes it: "item".
 */
public final class ListMessage implements Payload {

    private final MeasurementItemMessage item;

    public ListMessage(MeasurementItemMessage item) {
        this.item = item;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle("item", item.toBundle());
        return bundle;
    }
}
