package com.raltatia.datacollection.measurements.b;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The mobile network columns: the network type as name and number, and the operator names of
 * the network and the SIM.
 */
public final class j
{
	public enum a_2 implements ColumnSource
	{
		NETWORK_TYPE(3000000, String.class), NETWORK_TYPE_INT(3000000, Integer.class), NETWORK_NAME(3000000, String.class),
		NETWORK_NAME_SIM(3000000, String.class);
		final Class valueType;
		final int minVersion;

		a_2(int minVersion, Class valueType)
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
