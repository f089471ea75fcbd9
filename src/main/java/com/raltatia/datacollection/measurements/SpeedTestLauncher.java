package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.throughput.SpeedTestResult;
import com.raltatia.datacollection.measurements.throughput.SpeedTestRunner;
import com.raltatia.datacollection.measurements.throughput.CompletionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a speed test task on its own thread. When it has run to its end, the completion listeners
 * are told, and the result goes to the library's speed report if the task asks for it. A test
 * stopped with SpeedTestRunner.stop() does neither.
 */
public final class SpeedTestLauncher
{
	public final List<CompletionListener> completionListeners = new CopyOnWriteArrayList<>();
	public volatile SpeedTestResult result;

	public final void start(final Task task)
	{
		final SpeedTestResult testResult = new SpeedTestResult();
		result = testResult;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (new SpeedTestRunner(testResult, task.listener).run(task.server))
				{
					for (CompletionListener listener : completionListeners)
					{
						listener.onComplete();
					}
					if (task.report)
					{
						new MeasurementSubmitter(testResult).submit(task);
					}
				}
			}
		}, "speedtest").start();
	}
}
