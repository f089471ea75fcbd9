package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The connection column: the ConnectivityManager type of the active network, -1 without one.
 */
public final class ConnectionColumns
{
	public enum ConnectionColumn implements ColumnSource
	{
		NETWORK_CONNECTION_TYPE(3000000, Integer.class);
		final Class valueType;
		final int minVersion;

		ConnectionColumn(int minVersion, Class valueType)
		{
			this.minVersion = minVersion;
			this.valueType = valueType;
		}

		@Override
		public final String getName()
		{
			return name();
		}

		@Override
		public final Class getValueType()
		{
			return valueType;
		}

		@Override
		public final int getMinVersion()
		{
			return minVersion;
		}
	}
}
