package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The Wi-Fi columns: the SSID and the address as WifiInfo gives it, first octet in the lowest byte.
 */
public final class WifiColumns
{
	public enum WifiColumn implements ColumnSource
	{
		WF_SSID(3000000, String.class), WF_IP(3000000, Integer.class);
		final Class valueType;
		final int minVersion;

		WifiColumn(int minVersion, Class valueType)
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
