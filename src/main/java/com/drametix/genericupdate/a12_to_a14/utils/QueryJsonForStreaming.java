/*
 * Fetches a JSON document with a blocking OkHttp call and turns it into a StreamingUpdateConfig.
 * The single shared instance has synchronized methods, so only one fetch runs at a time.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.util.Log;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class QueryJsonForStreaming {
    private static final String TAG = "QueryJsonForStreaming";
    private static QueryJsonForStreaming mQueryJsonForStreaming
            = new QueryJsonForStreaming();

    public static QueryJsonForStreaming getInstance() {
        return mQueryJsonForStreaming;
    }

    /**
     * Returns null for a null or empty url, for any network or HTTP failure, and for JSON that
     * fromJson rejects. The request blocks, so callers must stay off the main thread.
     */
    public synchronized StreamingUpdateConfig getStreamUpdateConfig(String url) {
        if (url == null || url.equals("")) {
            return null;
        }
        String json;
        try {
            json = getJSONFromUrl(url);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return StreamingUpdateConfig
                .fromJson(json);
    }

    /**
     * Rejects a malformed url before connecting. A non-2xx code becomes ConnectException and a
     * missing body becomes IOException.
     */
    private synchronized String getJSONFromUrl(String url) throws IOException {
        Response response;

        OkHttpClient client = new OkHttpClient();

        Request request;

        if (URLUtil.isValidUrl(url)) {
            request = new Request.Builder()
                    .url(url)
                    .build();
        } else {
            throw new ConnectException("Invalid url");
        }

        response = client.newCall(request).execute();

        Log.d(TAG, "response code:" + response.code());

        if (!response.isSuccessful()) {
            response.close();
            throw new ConnectException();
        }

        if (response.body() == null)
            throw new IOException("Empty json file");
        return response.body().string();
    }
}
