package com.raltatia.datacollection.util;

import com.raltatia.datacollection.measurements.base.Measurement;

/**
 * Writes measurements into a stored source.
 */
public interface Exporter {

    void store(Measurement measurement);
}
