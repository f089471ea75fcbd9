package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The mobile network columns: the network type as name and number, and the operator names of
 * the network and the SIM.
 */
public final class MobileNetworkColumns
{
	public enum MobileNetworkColumn implements ColumnSource
	{
		NETWORK_TYPE(3000000, String.class), NETWORK_TYPE_INT(3000000, Integer.class), NETWORK_NAME(3000000, String.class),
		NETWORK_NAME_SIM(3000000, String.class);
		final Class valueType;
		final int minVersion;

		MobileNetworkColumn(int minVersion, Class valueType)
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
