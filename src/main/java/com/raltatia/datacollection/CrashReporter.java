package com.raltatia.datacollection;

import android.content.Context;
import android.os.Build;

import com.raltatia.datacollection.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends crash reports as JSON to the configured endpoint. With no endpoint nothing is sent.
 */
public final class CrashReporter {

    /**
     * The longest a report may hold up the crashing thread.
     */
    static final long SEND_TIMEOUT_MILLIS = 10000L;

    public static CrashReporter instance;

    private final Context context;
    private final String endpoint;

    public CrashReporter(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    /**
     * The report of {@code throwable} thrown on {@code thread}.
     */
    JSONObject buildReport(Thread thread, Throwable throwable) throws JSONException {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        JSONObject report = new JSONObject();
        report.put("package", context.getPackageName());
        report.put("install_time", Utils.getFirstInstallTime(context));
        report.put("android_sdk", Build.VERSION.SDK_INT);
        report.put("model", Build.MODEL);
        report.put("time", System.currentTimeMillis());
        report.put("thread", thread.getName());
        report.put("exception", throwable.getClass().getName());
        report.put("message", throwable.getMessage());
        report.put("stack_trace", trace.toString());
        return report;
    }

    /**
     * Sends the report from a thread of its own, so it works from the main thread too, and waits
     * for it at most {@link #SEND_TIMEOUT_MILLIS}. Returns whether the endpoint took it.
     */
    public boolean report(final Thread thread, final Throwable throwable) {
        if (endpoint == null || endpoint.isEmpty()) {
            return false;
        }
        final boolean[] sent = new boolean[1];
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder()
                            .url(endpoint)
                            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                    buildReport(thread, throwable).toString()))
                            .build();
                    Response response = App.getHttpClient().newCall(request).execute();
                    sent[0] = response.isSuccessful();
                    response.close();
                } catch (IOException | JSONException | IllegalArgumentException ignored) {
                    // A report that cannot be sent is dropped.
                }
            }
        }, "crash-reporter");
        sender.start();
        try {
            sender.join(SEND_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sent[0];
    }
}
