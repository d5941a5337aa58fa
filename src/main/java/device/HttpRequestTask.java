/*
 * One-shot AsyncTask that fetches the first URL off the main thread and turns every failure into
 * null. onPostExecute then runs on the main thread and maps null to onFailure and any body to
 * onSuccess. The callback must be set before execute, because a null callback drops the result.
 */
package device;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import app.network.HttpClient2;

/**
 * Fetches one URL in the background (GET) and hands its body to the callback; any failure or a
 * status other than 200 goes to onFailure.
 */
public class HttpRequestTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "HttpRequestTask";
    /**
     * Applies to both the connect and the read, so a slow server can take about 20 s before the
     * request fails.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface FetchCallback {
        void onSuccess(String response);

        void onFailure();
    }

    private FetchCallback callback;

    public void setCallback(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 yields null, even another 2xx status or a redirect that
            // was not followed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                HttpClient2.copyStream(in, body);
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "GET " + urls[0] + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (callback == null) {
            return;
        }
        if (response != null) {
            callback.onSuccess(response);
        } else {
            callback.onFailure();
        }
    }
}
