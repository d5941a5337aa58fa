package com.teltetix.iezvu;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.network.HttpClient2;
import app.util.LogUtil;

/**
 * Fetches a page's text; its callback gets it, or null where the fetch failed.
 */
class UrlFetchTask extends AsyncTask<String, Void, String> {
    interface Callback {
        void onFetched(String body);
    }

    private static final int TIMEOUT_MS = 10000;
    private Callback callback;

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                HttpClient2.copyStream(in, body);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.logWarning("UrlFetchTask", urls[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (callback != null) {
            callback.onFetched(body);
        }
    }
}
