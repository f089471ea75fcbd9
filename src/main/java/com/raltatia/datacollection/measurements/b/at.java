package com.raltatia.datacollection.measurements.b;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The public address column.
 */
public final class at
{
	public enum a_2 implements ColumnSource
	{
		PUBLIC_IP(3000000, String.class);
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
