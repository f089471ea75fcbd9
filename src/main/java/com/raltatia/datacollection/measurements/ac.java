package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.measurements.throughput.ResultListener;

/**
 * One task requested from the library: where it comes from, its type, and, for a speed test,
 * its start time and the listener told of each phase.
 */
public final class ac
{
	public final String a;
	public final TaskTypes.TaskType b;
	/**
	 * A speed test's server base, used before the speed_test_server_url preference; null for the
	 * usual servers.
	 */
	public final String c;
	/**
	 * Whether a speed test's result also goes to the library's speed report.
	 */
	public final boolean d;
	public long f;
	public ResultListener g;

	public ac(String source, TaskTypes.TaskType type, String server, boolean report)
	{
		a = source;
		b = type;
		c = server;
		d = report;
	}
}
