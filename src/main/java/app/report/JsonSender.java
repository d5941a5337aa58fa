/*
 * Runs a JSON POST on an AsyncTask background thread, with subclasses supplying the context,
 * endpoint label, URI and body. sendRequest combines these into an Apache HttpClient request.
 * DebugHistory records the endpoint, the outgoing body and the response line under that label. The
 * first response line becomes the task result, and any failure yields null.
 */
package app.report;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import account.DebugHistory;

import app.support.NotificationConfig;

import logging.LogEntry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class JsonSender extends AsyncTask {
    private static final String TAG = "a";

    protected abstract Context getContext();

    protected abstract String getEndpointName();

    protected abstract JSONObject getRequestBody();

    protected abstract URI getUri();

    // Posts the JSON body to the endpoint and returns the first line of the response.
    protected Object sendRequest(Void... params) {
        try {
            HttpClient defaultHttpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost();
            URI uri = getUri();
            // This check comes before any logging or header setup, so a subclass can stop the send
            // by returning a null URI.
            if (uri == null) {
                return null;
            }
            DebugHistory.recordAndNotify(getContext(), new LogEntry(getEndpointName() + " endpoint", getUri().toString()), NotificationConfig.NotificationOption.NOTIFICATION_TOKEN_INFO);
            httpPost.setURI(uri);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            // The body is fetched only after the URI is known; a null body throws at toString and
            // lands in the catch, so nothing is posted.
            JSONObject requestBody = getRequestBody();
            String body = requestBody.toString();
            DebugHistory.recordAndNotify(getContext(), new LogEntry(getEndpointName() + " http request Log For QA", "[Endpoint] " + getUri().toString() + " ,[Json] " + body), NotificationConfig.NotificationOption.NOTIFICATION_TOKEN_INFO);
            httpPost.setEntity(new StringEntity(body));
            HttpResponse response = defaultHttpClient.execute(httpPost);
            // Only the first line of the response is read, so a multi-line reply is cut to its
            // first line.
            String readLine = new BufferedReader(new InputStreamReader(response.getEntity().getContent())).readLine();
            DebugHistory.recordAndNotify(getContext(), new LogEntry(getEndpointName() + " response from API Log For QA", "[Endpoint] " + getUri().toString() + " ,[send response] : " + readLine), NotificationConfig.NotificationOption.NOTIFICATION_TOKEN_INFO);
            return readLine;
        } catch (Exception e) {
            Log.e(TAG, "Exception in AbsJsonSender " + e.toString());
            return null;
        }
    }

    @Override // android.os.AsyncTask
    protected Object doInBackground(Object[] params) {
        // Execution arguments are ignored; everything comes from the subclass hooks.
        return sendRequest();
    }
}
