/*
 * Sends HTTP GET requests asynchronously through one OkHttp client per instance, with 10-second
 * connect, write and read timeouts. The caller may pass its own callback. Otherwise a default
 * HttpCallback logs the outcome and closes the response.
 */
package com.telvolia.iServices.PSClient.utils.webkit;

import com.telvolia.iServices.PSClient.utils.MLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TouchInteraction {
    private static final MLog Log = new MLog(true);
    /**
     * The hash code tells apart log lines from different instances.
     */
    public final String TAG = getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());


    private final OkHttpClient mHttpClient = createHttpClient();

    private static final long TIMEOUT_CONNECT   = 10 * 1000;
    private static final long TIMEOUT_WRITE     = 10 * 1000;
    private static final long TIMEOUT_READ      = 10 * 1000;

    private OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_CONNECT, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_WRITE, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_READ, TimeUnit.MILLISECONDS)
            .build();
    }

    public void request(String url, HttpCallback callback) {
        Request request = new Request.Builder()
            .url(url)
            .build();

        // enqueue runs the call on OkHttp's dispatcher threads and returns at once. A malformed
        // URL throws from url() above before anything is sent.
        mHttpClient.newCall(request).enqueue(callback != null ? callback : new HttpCallback(TAG));
    }

    public static class HttpCallback implements Callback {
        public final String TAG;
        public final long timestamp;

        public HttpCallback(String tag) {
            TAG = tag;
            timestamp = System.currentTimeMillis();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.w(TAG, "HttpCallback.onFailure(): " + call + " " + e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            Log.w(TAG, "HttpCallback.onResponse(): " + call + " " + response);
            // Closing releases the connection back to OkHttp; an override of this method takes on
            // that duty.
            response.close();
        }
    }
}
