/*
 * Describes the context of a result (time, position, connection, mobile operators, Wi-Fi and
 * public address) and fills it in one pass over the device's services. COLUMNS drives both the
 * table definition and the upgrade statements through FieldUtil, while fillValues writes each of
 * the same eleven columns by name. The position comes from running a LocationColumns task in
 * place, not through a builder or listener.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.base.PublicIpColumns.PublicIpColumn;
import com.raltatia.datacollection.measurements.base.ConnectionColumns.ConnectionColumn;
import com.raltatia.datacollection.measurements.base.MobileNetworkColumns.MobileNetworkColumn;
import com.raltatia.datacollection.measurements.base.WifiColumns.WifiColumn;
import com.raltatia.datacollection.measurements.base.LocationColumns.LocationColumn;
import com.raltatia.datacollection.measurements.base.TimeColumns.TimeColumn;
import com.raltatia.datacollection.util.ColumnSource;
import com.raltatia.datacollection.util.FieldUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * The columns that describe when, where and over which network a result was taken, filled from
 * the device at the time of the call.
 */
public final class ResultContextColumns
{
	/**
	 * FieldUtil receives the columns in this order, both for the column definitions and for the
	 * upgrade statements.
	 */
	static final ColumnSource[] COLUMNS = { TimeColumn.TIME, LocationColumn.LATITUDE, LocationColumn.LONGITUDE,
			ConnectionColumn.NETWORK_CONNECTION_TYPE, MobileNetworkColumn.NETWORK_TYPE, MobileNetworkColumn.NETWORK_TYPE_INT,
			MobileNetworkColumn.NETWORK_NAME, MobileNetworkColumn.NETWORK_NAME_SIM, WifiColumn.WF_SSID, WifiColumn.WF_IP,
			PublicIpColumn.PUBLIC_IP };

	public static String getColumnDefs(int layout)
	{
		return FieldUtil.getColumnDefs(COLUMNS, layout);
	}

	/**
	 * Hands the version pair, the table name and the same COLUMNS to FieldUtil, which builds the
	 * statements for an existing table.
	 */
	public static List<String> upgradeSql(int version, int prevVersion, String table, int layout)
	{
		return FieldUtil.upgradeSql(version, prevVersion, table, COLUMNS, layout);
	}

	/**
	 * What the device can't tell, for want of a permission or a network, stays NULL.
	 */
	public static ContentValues fillValues(ContentValues values)
	{
		Context context = App.context;
		// The time of this call, which is when the row's context is read.
		FieldUtil.putValue(values, TimeColumn.TIME.name(), System.currentTimeMillis());
		LocationColumns location = new LocationColumns();
		// When run reports failure, both coordinates are written as null, whatever the task holds.
		boolean located = location.run(context);
		FieldUtil.putValue(values, LocationColumn.LATITUDE.name(), located ? location.getValue(LocationColumn.LATITUDE) : null);
		FieldUtil.putValue(values, LocationColumn.LONGITUDE.name(), located ? location.getValue(LocationColumn.LONGITUDE) : null);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		// The value is -1 with no active network; otherwise it is the ConnectivityManager type
		// constant, for example TYPE_WIFI.
		FieldUtil.putValue(values, ConnectionColumn.NETWORK_CONNECTION_TYPE.name(), network != null ? network.getType() : -1);
		FieldUtil.putValue(values, MobileNetworkColumn.NETWORK_TYPE.name(), network != null ? network.getSubtypeName() : null);
		// Subtype name and number come from the active network whatever its type, not only from
		// mobile connections.
		FieldUtil.putValue(values, MobileNetworkColumn.NETWORK_TYPE_INT.name(), network != null ? network.getSubtype() : null);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Operator names are read whenever the telephony service exists, even with no active
		// mobile network.
		FieldUtil.putValue(values, MobileNetworkColumn.NETWORK_NAME.name(), telephony != null ? telephony.getNetworkOperatorName() : null);
		FieldUtil.putValue(values, MobileNetworkColumn.NETWORK_NAME_SIM.name(), telephony != null ? telephony.getSimOperatorName() : null);
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi details are read only while the active network is Wi-Fi; on mobile data or with no
		// network, both Wi-Fi columns stay null.
		WifiInfo wifiInfo = wifi != null && network != null && network.getType() == ConnectivityManager.TYPE_WIFI
				? wifi.getConnectionInfo() : null;
		String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
		// WifiInfo wraps a UTF-8 SSID in double quotes, so they are removed: an SSID given as
		// "Home" with its quotes is stored as Home.
		FieldUtil.putValue(values, WifiColumn.WF_SSID.name(), ssid != null ? ssid.replace("\"", "") : null);
		// Stored as the raw int that WifiInfo gives, not as dotted text.
		FieldUtil.putValue(values, WifiColumn.WF_IP.name(), wifiInfo != null ? wifiInfo.getIpAddress() : null);
		// Computed from the device's own interfaces; no outside service is asked.
		FieldUtil.putValue(values, PublicIpColumn.PUBLIC_IP.name(), publicAddress());
		return values;
	}

	/**
	 * The first address of the device that is neither local nor private; null behind a NAT.
	 */
	private static String publicAddress()
	{
		try
		{
			// Interfaces and their addresses are taken in the order the system lists them, and the
			// first match ends both loops.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				{
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()
							&& !address.isAnyLocalAddress())
					{
						return address.getHostAddress();
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
		// Reached when no address qualifies, or when reading the interfaces throws, for example if
		// getNetworkInterfaces gives null and Collections.list fails on it.
		return null;
	}
}
