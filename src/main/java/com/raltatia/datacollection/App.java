package com.raltatia.datacollection;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Process-wide state of the SDK: the application context and the HTTP client.
 */
public final class App {

    /**
     * The application context, set when the SDK or one of its services starts.
     */
    public static Context context;

    /**
     * The "autoExport" preference, read once by the report sender.
     */
    public static Boolean autoExport;

    private static OkHttpClient httpClient;

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }
}
