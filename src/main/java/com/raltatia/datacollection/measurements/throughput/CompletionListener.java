package com.raltatia.datacollection.measurements.throughput;

/**
 * Told when a speed test has run to its end and its result can be saved.
 */
public interface CompletionListener
{
	void onComplete();
}
