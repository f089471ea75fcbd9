/*
 * Reads this app's per-UID byte counters from Android TrafficStats, looking up the process UID
 * once and reusing it.
 */
package com.raltatia.datacollection.measurements.throughput;

import android.net.TrafficStats;

public final class UidTraffic
{
	private static boolean uidKnown = false;
	private static int uid;

	@SuppressWarnings("InstanceVariableMayNotBeInitialized")
	private static int getUid()
	{
		if (uidKnown)
		{
			return uid;
		}
		else
		{
			uid = android.os.Process.myUid();
			uidKnown = true;
			return uid;
		}
	}

	static long getTxBytes()
	{
		return TrafficStats.getUidTxBytes(getUid());
	}

	static boolean hasRxBytes()
	{
		// TrafficStats reports -1 when per-UID counters are unsupported, so this tells whether
		// receive counts can be read.
		return TrafficStats.getUidRxBytes(getUid()) > -1;
	}
}
