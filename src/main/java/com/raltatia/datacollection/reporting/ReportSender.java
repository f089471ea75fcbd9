/*
 * Uploads stored measurements in repeated batches from a background task. SendTask hands its
 * report type, source store, sink and trigger to sendReports. That method queries the source,
 * optionally writes the rows to an export file, and gzips the JSON that ReportBuilder builds. It
 * then signs the body and POSTs it to the URL SendingScheduler gives for the type. After a
 * successful response it calls deleteRange on the source for the ids just sent. A single call
 * makes at most ten passes and stops early on an empty or short batch or after two failures in a
 * row, tracked in the static failureCount.
 */
package com.raltatia.datacollection.reporting;

import android.Manifest;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.core.CoreManager;
import com.raltatia.datacollection.measurements.MeasurementType.ReportType;
import com.raltatia.datacollection.measurements.base.LocationColumns.LocationColumn;
import com.raltatia.datacollection.measurements.device.DeviceInfo;
import com.raltatia.datacollection.measurements.store.MeasurementSink;
import com.raltatia.datacollection.measurements.store.MeasurementStore;
import com.raltatia.datacollection.registry.Registry;
import com.raltatia.datacollection.util.Encoder;
import com.raltatia.datacollection.util.ExportWriter;
import com.raltatia.datacollection.util.FieldUtil;
import com.raltatia.datacollection.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends stored measurements to the network.
 */
public class ReportSender
{

    /**
     * Asynchronous task that sends the measurements of one source to the end point.
     */
    public static final class SendTask extends AsyncTask
    {

        /**
         * Set once in the constructor and passed unchanged to sendReports; sink is also the object
         * whose monitor sendReports locks.
         */
        final MeasurementStore source;
        final ReportType reportType;
        final ReportSender.SendTrigger trigger;
        final MeasurementSink sink;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Runs on the AsyncTask worker thread, so the whole upload loop, including the
            // blocking HTTP call, stays off the caller's thread. The task result is always null.
            ReportSender.sendReports(reportType, source, sink, trigger);
            return null;
        }

        public SendTask(ReportType reportType, MeasurementStore source, MeasurementSink sink, ReportSender.SendTrigger trigger)
        {
            this.source = source;
            this.reportType = reportType;
            this.trigger = trigger;
            this.sink = sink;
        }
    }

    /**
     * Static, so every SendTask shares one counter. sendReports zeroes it on entry and after each
     * successful upload, so only consecutive failures end the loop.
     */
    private static int failureCount = 0;

    public static enum SendTrigger
    {

        IMMEDIATE, STANDARD, DAILY, TEST
    }

    /**
     * Sends reports to the data endpoint.
     */
    static void sendReports(ReportType reportType, MeasurementStore source, MeasurementSink sink, ReportSender.SendTrigger trigger)
    {
		// A run speed of -1 or 0 disables sending; nothing is queried, locked or sent.
		if (DeviceInfo.getRunSpeed() == -1 || DeviceInfo.getRunSpeed() == 0) {
			return;
		}

        // awaitLock is called while holding the sink's monitor, with the source name and 50000L.
        // The monitor is released before any querying or network work.
        synchronized (sink)
        {
            FieldUtil.awaitLock(sink, source.getName(), 50000L);
        }

        int count = 0;
        failureCount = 0;
        // Send at most 10 reports each time, stopping after two consecutive failures.
        while (count < 10 && failureCount < 2)
        {
            // Get a chunk of measurements from the source.
            final ReportStats.ReportContext reportContext = new ReportStats.ReportContext();
            reportContext.trigger = trigger;
            reportContext.startTime = System.currentTimeMillis();
            reportContext.sourceId = source.getName();
            // Each pass queries afresh. Only a successful upload calls deleteRange, so after a
            // failure nothing is removed before the next query.
            final Cursor cursor = source.query();
            cursor.moveToFirst();
            final int rowCount = cursor.getCount();
            // Stop when there is no data, or fewer than 10 rows after the first report.
            if (rowCount == 0 || count > 0 && rowCount < 10)
            {
                cursor.close();
                return;
            }
            // Optionally export the data to a file.
            final boolean isCoreSpeedReport = reportType == ReportType.CORE ||
                    reportType == ReportType.CORE_X_SPEED;
            boolean shouldExport = false;
            if (isCoreSpeedReport &&
                    Registry.Holder.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The preference is read once and cached in the static App.autoExport for later
                // calls.
                if (App.autoExport == null)
                {
                    App.autoExport = Prefs.getPreferences().getBoolean("autoExport", false);
                }
                shouldExport = App.autoExport;
            }
            if (shouldExport)
            {
                final ExportWriter exportWriter = new ExportWriter(App.context, source.getName());
                final int ncols = cursor.getColumnCount();
                try
                {
                    if (exportWriter.writer != null)
                    {
                        for(int i = 0; i < ncols; ++i)
                        {
                            // Header row: one cell per column name, with the last cell flagged by
                            // i == ncols - 1.
                            exportWriter.writer.writeCell(cursor.getColumnName(i), i == ncols-1);
                        }
                        exportWriter.writer.endRow();
                        // The export leaves the cursor after the last row. That is harmless
                        // because buildReportJson repositions it itself with moveToLast and
                        // moveToFirst.
                        cursor.moveToFirst();
                        final int nrows = cursor.getCount();
                        // Write all the rows to the export file.
                        while (cursor.getPosition() < nrows)
                        {
                            for (int i = 0; i < ncols; i++)
                            {
                                final String value;
                                // Unlike the JSON, only coordinates are read as doubles here, and
                                // integer cells are written in their string form.
                                final boolean isDecimal =
                                        cursor.getColumnName(i).equals(LocationColumn.LATITUDE.name()) ||
                                                cursor.getColumnName(i).equals(LocationColumn.LONGITUDE.name());
                                if (isDecimal)
                                {
                                    value = cursor.getDouble(i)+"";
                                }
                                else
                                {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 &&
                                            cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT)
                                    {
                                        value = cursor.getFloat(i)+"";
                                    }
                                    else
                                    {
                                        value = cursor.getString(i);
                                    }
                                }
                                exportWriter.writer.writeCell(value, i == ncols - 1);
                            }
                            exportWriter.writer.endRow();
                            cursor.moveToNext();
                        }
                    }
                }
                catch (final IOException exception)
                {
                    // Export failures are ignored.
                }
            }
            // Model the upload body as a gzipped JSON object.
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try
            {
                final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
                // Also fills reportContext's first and last ids and times, which deleteRange
                // relies on after the response.
                final JSONObject jsonObject = ReportBuilder.buildReportJson(cursor, reportContext, sink);
                gzipOutputStream.write(jsonObject.toString().getBytes("UTF-8"));
                // Closing the gzip stream writes the compressed trailer; reading outputStream
                // before this would give an incomplete body.
                gzipOutputStream.close();
                final byte[] bodyBytes = outputStream.toByteArray();
                // Issue the actual HTTP request.
                final String url = SendingScheduler.buildUrl(reportType);
                final Request.Builder requestBuilder = new Request.Builder()
                        .url(url)
                        .header("Content-Encoding", "gzip")
                        .header("Accept", "*/*")
                        .addHeader("X-CLIENT-ID", CoreManager.getInstance().getClientId())
                        .method("POST", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyBytes));
                // Encoder.sign receives the exact compressed bytes sent as the body, together with
                // the builder, so the body must not change after this call.
                Encoder.sign(bodyBytes, requestBuilder, CoreManager.getInstance().getSigningKey());
                reportContext.bytes = bodyBytes.length;
                // Send the actual request and update the source if the send was successful.
                final long requestStartTime = System.currentTimeMillis();
                final Response response = App.getHttpClient().newCall(requestBuilder.build()).execute();
                reportContext.counts.add(rowCount);
                reportContext.setResponseCode(response.code());
                // Success needs a successful HTTP status plus non-null sink and source. Otherwise
                // the batch counts as a failure and its rows are kept.
                if (!(response.isSuccessful() && sink != null && source != null))
                {
                    ++failureCount;
                }
                else
                {
                    // The ids recorded by buildReportJson are passed last first, then first,
                    // narrowed to int.
                    source.deleteRange((int)reportContext.lastId, (int)reportContext.firstId);
                    failureCount = 0;
                }
                response.close();
                // Measures only the HTTP round trip, not JSON building or compression.
                reportContext.durationMillis = System.currentTimeMillis() - requestStartTime;
                reportContext.rowCount = rowCount;
            }
            catch (final IOException exception)
            {
                // Network and stream errors count toward the two-failure stop and are reported
                // through onError.
                ++failureCount;
                reportContext.onError();
            }
            catch (final JSONException exception)
            {
                // A report that can't be built counts toward the two-failure stop too.
                ++failureCount;
            }
            finally
            {
                // Runs for every outcome, so onFinished is called once per pass and the cursor is
                // closed even when building or sending throws.
                reportContext.onFinished();
                if (!cursor.isClosed())
                {
                    cursor.close();
                }
            }
            // Counted whether the pass succeeded or failed, so one call makes at most ten upload
            // attempts.
            ++count;
        }
    }
}
