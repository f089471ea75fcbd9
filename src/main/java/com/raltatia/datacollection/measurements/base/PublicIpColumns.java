/*
 * Declares the one column that holds the address found by ResultContextColumns.publicAddress,
 * stored as a String.
 */
package com.raltatia.datacollection.measurements.base;

import com.raltatia.datacollection.util.ColumnSource;

/**
 * The public address column.
 */
public final class PublicIpColumns
{
	public enum PublicIpColumn implements ColumnSource
	{
		/**
		 * Stays NULL in a row when no address of the device passes that method's checks.
		 */
		PUBLIC_IP(3000000, String.class);
		final Class valueType;
		final int minVersion;

		PublicIpColumn(int minVersion, Class valueType)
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
