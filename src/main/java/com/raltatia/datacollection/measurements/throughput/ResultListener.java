/*
 * Callback that receives a speed test result together with the runner phase reporting it.
 */
package com.raltatia.datacollection.measurements.throughput;

public interface ResultListener
{
	void onResult(SpeedTestResult result, SpeedTestRunner.Phase phase);
}
