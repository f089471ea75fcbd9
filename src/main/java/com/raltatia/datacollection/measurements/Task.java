package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.throughput.ResultListener;

/**
 * One task requested from the library: where it comes from, its type, and, for a speed test,
 * its start time and the listener told of each phase.
 */
public final class Task
{
	public final String source;
	public final TaskTypes.TaskType type;
	/**
	 * A speed test's server base, used before the speed_test_server_url preference; null for the
	 * usual servers.
	 */
	public final String server;
	/**
	 * Whether a speed test's result also goes to the library's speed report.
	 */
	public final boolean report;
	public long startTime;
	public ResultListener listener;

	public Task(String source, TaskTypes.TaskType type, String server, boolean report)
	{
		this.source = source;
		this.type = type;
		this.server = server;
		this.report = report;
	}
}
