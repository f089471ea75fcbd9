package com.raltatia.datacollection.messaging;

import android.os.Bundle;

/**
 * What a message to a listening client carries as its data.
 */
public interface Payload {

    Bundle toBundle();
}
