/*
 * Reads one stored speed-test row from a Cursor into plain fields. It picks the upload column by
 * monitor type, turns the packed int Wi-Fi address into dotted text, and keeps the lowest of five
 * median latency columns. getDisplayName then picks a label from these fields. The no-argument
 * constructor leaves every field at its default.
 */
package meteor.test.and.grade.internet.connection.speed.results;

import android.database.Cursor;
import android.net.ConnectivityManager;

import com.raltatia.datacollection.measurements.base.PublicIpColumns.PublicIpColumn;
import com.raltatia.datacollection.measurements.base.ConnectionColumns.ConnectionColumn;
import com.raltatia.datacollection.measurements.base.MobileNetworkColumns.MobileNetworkColumn;
import com.raltatia.datacollection.measurements.base.WifiColumns.WifiColumn;
import com.raltatia.datacollection.measurements.base.LocationColumns.LocationColumn;
import com.raltatia.datacollection.measurements.base.TimeColumns.TimeColumn;
import com.raltatia.datacollection.measurements.throughput.SpeedTestResult;
import com.raltatia.datacollection.util.ColumnSource;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

/**
 * Encapsulation for the result data that will be used by the rest of the application.
 */
public final class TestResult {
  public int rowId;
  public String chosenName;
  long timestamp;
  public double latitude;
  public double longitude;

  public int connectionType;
  private String networkType;
  private int networkTypeInt;
  private String networkName;
  private String simNetworkName;

  public long downloadSpeed;
  public long uploadSpeed;
  public long medianLatency;

  public String publicIp;
  private String wifiSsid;
  public String wifiIp;

  // App Performance json string as stored in the database
  public String appPerformance;

  /**
   * Returns Long.MAX_VALUE for an empty list; for example [40, 25, 60] gives 25. A null element
   * would throw NullPointerException when unboxed.
   */
  private static long minimum(List<Long> values) {
    long min = Long.MAX_VALUE;
    for (Long value : values) {
      min = ((value < min) ? value : min);
    }
    return min;
  }

  /**
   * Builds SP_HTTP_LAT_0_<aggregation> through SP_HTTP_LAT_4_<aggregation>. valueOf throws
   * IllegalArgumentException if a name is not a StatKey constant, so aggregation must be a suffix
   * the enum defines, such as "MEDIAN".
   */
  private static List<SpeedTestResult.StatKey> latencyKeys(String aggregation) {
    List<SpeedTestResult.StatKey> keys = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      String name = "SP_HTTP_LAT_" + i + "_" + aggregation;
      keys.add(SpeedTestResult.StatKey.valueOf(name));
    }
    return keys;
  }

  /**
   * Each read helper looks up the column by name on every call. For a column absent from the
   * cursor, getColumnIndex returns -1, and that -1 is then passed to the getter.
   */
  private static String readString(Cursor cursor, ColumnSource column) {
    return cursor.getString(cursor.getColumnIndex(column.getName()));
  }

  private static int readInt(Cursor cursor, ColumnSource column) {
    return cursor.getInt(cursor.getColumnIndex(column.getName()));
  }

  private static double readDouble(Cursor cursor, ColumnSource column) {
    return cursor.getDouble(cursor.getColumnIndex(column.getName()));
  }

  private static long readLong(Cursor cursor, ColumnSource column) {
    return cursor.getLong(cursor.getColumnIndex(column.getName()));
  }

  public TestResult(){
  }

  /**
   * The cursor must already be on a row, and column 0 is read by position as the row id, so the
   * query must select the id first.
   */
  public TestResult(Cursor cursor) {
    this.rowId = cursor.getInt(0);
    this.chosenName = readString(cursor, SpeedDatabase.SpeedColumn.KEY_USER_CHOSEN_NAME);
    this.timestamp = readLong(cursor, TimeColumn.TIME);
    this.latitude = readDouble(cursor, LocationColumn.LATITUDE);
    this.longitude = readDouble(cursor, LocationColumn.LONGITUDE);

    this.connectionType = readInt(cursor, ConnectionColumn.NETWORK_CONNECTION_TYPE);
    this.networkType = readString(cursor, MobileNetworkColumn.NETWORK_TYPE);
    this.networkTypeInt = readInt(cursor, MobileNetworkColumn.NETWORK_TYPE_INT);
    this.networkName = readString(cursor, MobileNetworkColumn.NETWORK_NAME);
    this.simNetworkName = readString(cursor, MobileNetworkColumn.NETWORK_NAME_SIM);
    this.downloadSpeed = readLong(cursor, SpeedTestResult.StatKey.SP_DL_SPEED_TRIMMED);
    // A monitor type of 1 reads SP_UL_SPEED_TRIMMED; every other value falls back to
    // SP_UL_SPEED_TRIMMED_BUFF.
    int monitorType = readInt(cursor, SpeedTestResult.StatKey.SP_UL_MONITOR_TYPE);
    if (monitorType == 1) {
      this.uploadSpeed = readLong(cursor, SpeedTestResult.StatKey.SP_UL_SPEED_TRIMMED);
    } else {
      this.uploadSpeed = readLong(cursor, SpeedTestResult.StatKey.SP_UL_SPEED_TRIMMED_BUFF);
    }

    this.publicIp = readString(cursor, PublicIpColumn.PUBLIC_IP);
    this.wifiSsid = readString(cursor, WifiColumn.WF_SSID);

    int wifiIp = readInt(cursor, WifiColumn.WF_IP);
    this.wifiIp = String.format("%d.%d.%d.%d",
            wifiIp & 0xff,
            wifiIp >> 8 & 0xff,
            wifiIp >> 16 & 0xff,
            wifiIp >> 24 & 0xff);

    // medianLatency is the smallest of the five median columns, so a single low column decides the
    // value.
    List<SpeedTestResult.StatKey> latencyKeys = TestResult.latencyKeys("MEDIAN");
    List<Long> latencyValues = new ArrayList<>();
    for (SpeedTestResult.StatKey key: latencyKeys){
      latencyValues.add(readLong(cursor, key));
    }
    this.medianLatency = TestResult.minimum(latencyValues);

    this.appPerformance = readString(cursor, SpeedDatabase.SpeedColumn.KEY_APP_PERFORMANCE);
  }

  /**
   * Tries, in order: a non-empty chosen name, the SSID for Wi-Fi (empty if null), the localized
   * mobile label, a non-empty network name, and finally the SSID, which may be null here.
   */
  public String getDisplayName() {
    if (chosenName != null && !chosenName.isEmpty()) {
      return chosenName;
    }

    if (connectionType == ConnectivityManager.TYPE_WIFI) {
      return wifiSsid != null ? wifiSsid : "";
    }

    if (connectionType == ConnectivityManager.TYPE_MOBILE) {
      return Application.getAppContext().getString(R.string.mobile_label);
    }

    if (networkName != null && !networkName.isEmpty()){
      return networkName;
    }

    return wifiSsid;

  }

  /**
   * The multiplication by 10 is done in long before dividing by a float and rounding. For example
   * 8000 gives 8000 * 10 / 8 = 10000.
   */
  public long getDownloadKBytes() {
    return Math.round(this.downloadSpeed * 10L / 8.0F);
  }


}
