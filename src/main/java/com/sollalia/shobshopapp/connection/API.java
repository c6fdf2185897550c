/*
 * Sends GET requests through one OkHttpClient shared by every API instance, so all calls use the
 * same connection pool and dispatcher.
 */
package com.sollalia.shobshopapp.connection;

import android.content.Context;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous HTTP requests; OkHttp's result goes to the caller's callback, on OkHttp's thread.
 */
public class API {

    private static final OkHttpClient client = new OkHttpClient();

    public static API newInstance(Context context) {
        return new API();
    }

    /**
     * A GET of url with each header (none when headers is null).
     */
    public void get(Context context, String url, Map<String, Object> headers, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue().toString());
            }
        }
        // enqueue returns at once; the callback runs later on an OkHttp worker thread, so view
        // updates must be moved to the main thread.
        client.newCall(builder.build()).enqueue(callback);
    }
}
