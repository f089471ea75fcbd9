/*
 * Turns stored measurement rows and current device state into JSON objects for upload.
 * buildReportJson walks a cursor from first to last row and writes each cell as a double, long,
 * string or JSON null, chosen by the column's name and SQLite type. It also records the first and
 * last row ids and times in the caller's ReportContext, and it wraps the rows together with an
 * installation object built from every DeviceField. buildPayload is a separate path: it combines
 * device fields, network and permission details, and client fields into a single report, skipping
 * any field that fails. matchesColumn lets start- and end-suffixed column names count as their
 * base column when choosing long output.
 */
package com.raltatia.datacollection.reporting;

import android.database.Cursor;
import android.os.Build;

import com.raltatia.datacollection.core.CoreManager;
import com.raltatia.datacollection.util.Exporter;
import com.raltatia.datacollection.util.Prefs;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.base.CellularColumns.CellularColumn;
import com.raltatia.datacollection.measurements.base.DataUsageColumns.DataUsageKey;
import com.raltatia.datacollection.measurements.base.HumidityColumns.HumidityColumn;
import com.raltatia.datacollection.measurements.base.LightColumns.LightColumn;
import com.raltatia.datacollection.measurements.base.LocationColumns;
import com.raltatia.datacollection.measurements.base.LocationColumns.LocationColumn;
import com.raltatia.datacollection.measurements.base.PressureColumns.PressureColumn;
import com.raltatia.datacollection.measurements.tables.SignalTableSchemas.SignalColumn;
import com.raltatia.datacollection.measurements.base.SignalStrengthColumns.SignalStrengthColumn;
import com.raltatia.datacollection.measurements.base.TemperatureColumns.TemperatureColumn;
import com.raltatia.datacollection.measurements.base.TimeColumns;
import com.raltatia.datacollection.measurements.device.ClientInfo;
import com.raltatia.datacollection.measurements.device.DeviceInfo;
import com.raltatia.datacollection.measurements.device.DeviceInfo.DeviceField;
import com.raltatia.datacollection.measurements.device.NetworkDetails;
import com.raltatia.datacollection.measurements.device.NetworkDetails.NetworkField;
import com.raltatia.datacollection.measurements.store.StartMeasurementSink;
import com.raltatia.datacollection.registry.Registry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build JSON reports that contain information from the tables.
 */
final class ReportBuilder {

  /**
   * Builds the JSON data that contains all the current rows of the data.
   *
   * @param cursor extracted measurements.
   * @param reportContext metadata about the extracted measurements.
   * @return the constructed JSON representation.
   * @throws JSONException if there was a problem with the creation process.
   */
  static JSONObject buildReportJson(final Cursor cursor,
      final ReportStats.ReportContext reportContext, final Exporter exporter) throws JSONException {
    final JSONObject reportObject = new JSONObject();
    // Built before the cursor is read. If any DeviceField fails, this throws out of
    // buildReportJson; buildInstallationInfoJson would skip the field instead.
    final JSONObject installInfoJson = buildInstallationJson();
    final JSONArray uploadObject = new JSONArray();
    // Exporters that are StartMeasurementSink store their time under the start-suffixed column, so
    // the range times are read from that column instead.
    String timeColumn = TimeColumns.TimeColumn.TIME.name();
    if (exporter instanceof StartMeasurementSink) {
      timeColumn = timeColumn.concat(MeasurementType.ColumnSuffix.START.suffix);
    }
    // Needs at least one row, because on an empty cursor the getInt and getLong reads after
    // moveToLast throw. sendReports returns before calling this when the query has zero rows.
    // Reading the last row before the first leaves the cursor on the first row, ready for the loop
    // below.
    cursor.moveToLast();
    final int lastId = cursor.getInt(cursor.getColumnIndex("_id"));
    final long lastDate = cursor.getLong(cursor.getColumnIndex(timeColumn));
    cursor.moveToFirst();
    final int firstId = cursor.getInt(cursor.getColumnIndex("_id"));
    final long firstDate = cursor.getLong(cursor.getColumnIndex(timeColumn));
    // These ids are what sendReports later passes to deleteRange after a successful upload, so
    // they must bound exactly the rows serialized below. The times come from timeColumn.
    reportContext.firstId = firstId;
    reportContext.lastId = lastId;
    reportContext.firstTime = firstDate;
    reportContext.lastTime = lastDate;

    // Produces one JSON object per row, in cursor order, keyed by the column names exactly as the
    // query returns them, suffixes included.
    while (!cursor.isAfterLast()) {
      final int ncols = cursor.getColumnCount();
      final JSONObject jsonOM = new JSONObject();
      for (int i = 0; i < ncols; i++) {
        // A column whose name is null is left out of the row object entirely.
        if (cursor.getColumnName(i) != null) {
          final String columnName = cursor.getColumnName(i);
          final boolean isNonNull = !cursor.isNull(i) && cursor.getString(i) != null;
          if (isNonNull) {
            // Coordinates and integer columns are written as doubles.
            final boolean isDecimal =
                cursor.getColumnName(i).equals(LocationColumn.LATITUDE.name()) ||
                    cursor.getColumnName(i).equals(LocationColumn.LONGITUDE.name()) ||
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER;
            // isDecimal is tested first. So on API level 11 and above, an INTEGER-typed cell is
            // written as a double even when its name is in this list. isLong only decides cells of
            // other storage types, or every cell on API 10 and below, where the version check
            // keeps getType from being called. Example: a TIME cell stored as INTEGER 1500 is
            // written as 1500.0, while the same value stored as text goes out through getLong.
            final boolean isLong;
            final String key = cursor.getColumnName(i);
            // Each name is compared after matchesColumn strips the start or end suffix, so a TIME
            // column with either suffix is treated the same as TIME.
            isLong = matchesColumn(key, LocationColumn.LOC_AGE.name())
                || matchesColumn(key, TimeColumns.TimeColumn.TIME.name())
                || matchesColumn(key, CellularColumn.CDMA_LAT.name())
                || matchesColumn(key, CellularColumn.CDMA_LNG.name())
                || matchesColumn(key, SignalStrengthColumn.CDMA_ECIO.name())
                || matchesColumn(key, SignalStrengthColumn.CDMA_DBM.name())
                || matchesColumn(key, SignalColumn.SS_STATE.name())
                || matchesColumn(key, CellularColumn.CDMA_SYS_ID.name())
                || matchesColumn(key, CellularColumn.CDMA_NET_ID.name())
                || matchesColumn(key, CellularColumn.CDMA_BSID.name())
                || matchesColumn(key, CellularColumn.CS_CDMA_ASU.name())
                || matchesColumn(key, CellularColumn.CS_CDMA_DBM.name())
                || matchesColumn(key, CellularColumn.CS_CDMA_ECIO.name())
                || matchesColumn(key, SignalStrengthColumn.EVDO_DBM.name())
                || matchesColumn(key, SignalStrengthColumn.EVDO_ECIO.name())
                || matchesColumn(key, SignalStrengthColumn.EVDO_SNR.name())
                || matchesColumn(key, SignalStrengthColumn.GSM_BIT_ERROR_RATE.name())
                || matchesColumn(key, SignalStrengthColumn.GSM_SIGNAL_STRENGTH.name())
                || matchesColumn(key, PressureColumn.PRESSURE_ACC.name())
                || matchesColumn(key, LightColumn.LIGHT_ACC.name())
                || matchesColumn(key, HumidityColumn.HUMIDITY_ACC.name())
                || matchesColumn(key, TemperatureColumn.TEMPERATURE_ACC.name())
                    // data usage
                || matchesColumn(key, DataUsageKey.DT_DELTA_TX_BYTES_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_RX_BYTES_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_TX_BYTES_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_RX_BYTES_CELL.name())

                || matchesColumn(key, DataUsageKey.DT_TOT_TX_BYTES_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_RX_BYTES_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_TX_BYTES_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_RX_BYTES_CELL.name())

                    // drops and packets
                || matchesColumn(key, DataUsageKey.DT_DELTA_TX_DROPS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_TX_PACKETS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_TX_DROPS_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_TX_PACKETS_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_RX_DROPS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_RX_PACKETS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_RX_DROPS_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_DELTA_RX_PACKETS_CELL.name())

                || matchesColumn(key, DataUsageKey.DT_TOT_TX_DROPS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_TX_PACKETS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_TX_DROPS_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_TX_PACKETS_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_RX_DROPS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_RX_PACKETS_WIFI.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_RX_DROPS_CELL.name())
                || matchesColumn(key, DataUsageKey.DT_TOT_RX_PACKETS_CELL.name())
            ;
            if (isDecimal) {
              jsonOM.put(columnName, cursor.getDouble(i));
            } else if (isLong) {
              jsonOM.put(columnName, cursor.getLong(i));
            } else {
              // Only reached for cells that are neither coordinates nor listed long columns. Below
              // API 11, every such cell falls through to getString.
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                // Going through Float.toString keeps the float's short decimal form. Widening 0.1f
                // straight to double gives 0.10000000149011612, but parsing the string "0.1" gives
                // 0.1.
                jsonOM.put(columnName,
                    Double.parseDouble(Float.toString(cursor.getFloat(i))));
              } else {
                jsonOM.put(columnName, cursor.getString(i));
              }
            }
          } else {
            // JSONObject.NULL keeps the key present for a null cell; org.json's put removes the
            // key when given a Java null.
            jsonOM.put(columnName, JSONObject.NULL);
          }
        }
      }
      // The row object is appended before moveToNext, and the loop ends once the cursor is past
      // the last row, so a cursor of n rows yields an array of n objects.
      uploadObject.put(jsonOM);
      cursor.moveToNext();
    }
    reportObject.put("installation", installInfoJson);
    reportObject.put("reports", uploadObject);
    return reportObject;
  }

  /**
   * Builds the reports part of the JSON file.
   */
  private static JSONArray buildReportsArray () {
    // Collects each ClientField whose lookup and put succeed; a field that throws
    // NullPointerException or JSONException is skipped. The returned array always holds exactly
    // one object.
    final JSONObject jsonOM = new JSONObject();
    for (final ClientInfo.ClientField field : ClientInfo.ClientField.values()) {
      try {
        jsonOM.put(field.name(), ClientInfo.getFieldValue(field));
      } catch (final JSONException | NullPointerException e) {
        continue;
      }
    }
    final JSONArray uploadObject = new JSONArray();
    uploadObject.put(jsonOM);
    return uploadObject;
  }

  /**
   * Build the part of the object that is to be sent and contains detail about the installation.
   *
   * @throws JSONException in case methods fail to produce a valid JSON object, see {@code DeviceInfo.getValue}
   */
  private static JSONObject buildInstallationJson() throws JSONException {
    final JSONObject installationObject = new JSONObject();
    for (final DeviceField field : DeviceField.values()) {
      installationObject.put(field.name(), DeviceInfo.getValue(field));
    }
    return installationObject;
  }

  /**
   * Builds the payload with the installation details and the client report.
   */
  static JSONObject buildPayload() {
    final JSONObject payloadObject = new JSONObject();
    // The two helpers skip failing fields themselves, so this catch only guards the outer put
    // calls. The object is returned either way.
    try {
      payloadObject.put("installation", buildInstallationInfoJson());
      payloadObject.put("reports", buildReportsArray());
    } catch (final JSONException je) {
      // Do nothing.
    }
    return payloadObject;
  }

  /**
   * Build the part of the object that is to be sent and contains detail about the installation.
   */
  private static JSONObject buildInstallationInfoJson() {
    final JSONObject installationObject = new JSONObject();
    // Unlike buildInstallationJson, a DeviceField that fails here is skipped, so the remaining
    // fields still go in.
    for (final DeviceField field : DeviceField.values()) {
      try {
        installationObject.put(field.name(), DeviceInfo.getValue(field));
      } catch (final JSONException e) {
        continue;
      }
    }
    // One NetworkDetails instance serves every field, so operator names loaded for one of the two
    // name fields are reused by the other.
    final NetworkDetails networkDetails = new NetworkDetails();
    for (final NetworkField field : NetworkField.values()) {
      final Object value;
      final String key = field.name();
      try {
        // Fields in utmKeys are read from preferences under the field's own name, default empty
        // string, and never reach the switch.
        if (networkDetails.utmKeys.contains(field)) {
          value = Prefs.getPreferences().getString(field.name(), "");
        } else {
          switch (field) {
            case PM_READ_PHONE_STATE:
              // Permission states are stored as the int that booleanToInt returns, not as JSON
              // booleans.
              value = NetworkDetails.booleanToInt(Registry.Holder.getInstance().hasPermission("android.permission.READ_PHONE_STATE"));
              break;
            case PM_ACCESS_FINE_LOCATION:
              value = NetworkDetails.booleanToInt(Registry.Holder.getInstance().hasPermission("android.permission.ACCESS_FINE_LOCATION"));
              break;
            case PM_ACCESS_COARSE_LOCATION:
              value = NetworkDetails.booleanToInt(Registry.Holder.getInstance().hasPermission("android.permission.ACCESS_COARSE_LOCATION"));
              break;
            case TOS_SB_NETWORK_ID:
              value = networkDetails.getSubscriptionCode();
              break;
            case TOS_NETWORK_NAME_SIM:
              // Operator names are loaded lazily, only when the cached value is still null.
              if (networkDetails.simOperatorName == null) {
                networkDetails.loadOperatorNames();
              }
              value = networkDetails.simOperatorName;
              break;
            case TOS_NETWORK_NAME:
              if (networkDetails.networkName == null) {
                networkDetails.loadOperatorNames();
              }
              value = networkDetails.networkName;
              break;
            case IS_SPEED_WIFI_ENABLED:
              value = NetworkDetails.booleanToInt(CoreManager.getInstance().config.isSpeedWifiEnabled());
              break;
            case IS_SPEED_CELL_ENABLED:
              value = NetworkDetails.booleanToInt(CoreManager.getInstance().config.isSpeedCellEnabled());
              break;
            case IS_CORE_ENABLED:
              value = NetworkDetails.booleanToInt(CoreManager.getInstance().config.isCoreEnabled());
              break;
            case IS_NETWORK_ROAMING:
              value = NetworkDetails.booleanToInt(NetworkDetails.isNetworkRoaming());
              break;
            case TOS_LATITUDE:
              // Location is reported only when getLocation() is non-null; otherwise the key is left
              // out.
              if (networkDetails.getLocation() != null) {
                value = LocationColumns.getLastLocation().getLatitude();
              } else {
                value = null;
              }
              break;
            case TOS_LONGITUDE:
              if (networkDetails.getLocation() != null) {
                value = LocationColumns.getLastLocation().getLongitude();
              } else {
                value = null;
              }
              break;
            // Fields without a case get null, and put with a null value leaves the key out of the
            // installation object.
            default:
              value = null;
          }
        }
        installationObject.put(key, value);
      } catch (final JSONException e) {
        continue;
      }
    }
    return installationObject;
  }

  /**
   * Computes whether the given raw column value actually matches the "real" underlying
   * {@code realColumn}.
   *
   * @param rawColumnKey the name of the raw column.
   * @param realColumn the actual name we are looking for.
   * @return whether a match occurred.
   */
  private static boolean matchesColumn(final String rawColumnKey, final String realColumn) {
    // START is stripped before END, and each strip happens only when the key ends with that
    // suffix. Example: TIME followed by the START suffix reduces to TIME and matches TIME, but not
    // LOC_AGE.
    String key = stripSuffix(rawColumnKey, MeasurementType.ColumnSuffix.START.suffix);
    key = stripSuffix(key, MeasurementType.ColumnSuffix.END.suffix);
    return key.equals(realColumn);
  }

  /**
   * Removes the given {@code suffixToRemove} if it is found at the end of {@code key}.
   *
   * @param key the column name.
   * @param suffixToRemove the suffix that will be removed.
   * @return a column name without the requested suffix.
   */
  private static String stripSuffix(final String key, final String suffixToRemove) {
    // Once the key ends with the suffix, String.replace removes every occurrence of it in the key,
    // not just the trailing one.
    if (key.endsWith(suffixToRemove)) {
      return key.replace(suffixToRemove, "");
    }
    return key;
  }
}
