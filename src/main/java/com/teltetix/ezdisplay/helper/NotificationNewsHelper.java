package com.teltetix.ezdisplay.helper;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import account.MiteNorUrls;
import account.SessionStore;

import app.analytics.PairingInfoCollector;
import app.util.LogUtil;

import http.ApiClient;
import http.ApiRequest;
import http.ApiResponse;
import http.HttpRequest;
import http.PostRequest;

import security.SslUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches news and registers pairing info with the backend, both keyed by a device token kept in
 * SessionStore. When no token is stored, each public entry point first requests one from the token
 * URL, stores it, and then continues the original request in the callback. Requests go through the
 * shared ApiClient with a 10-second timeout, and HTTPS URLs get SSL configuration first.
 */
public class NotificationNewsHelper {
    private final Context context;
    /**
     * Nulls are written out, so absent pairing fields reach the server as JSON null rather than
     * being dropped.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public NotificationNewsHelper(Context context) {
        this.context = context;
    }
    public interface TokenCallback {
        void onToken(String token);
    }

    public interface NewsCallback {
        void onResult (String data);
    }

    private void fetchNews(String deviceToken, final NewsCallback callback) {
        String url = MiteNorUrls.getNewsUrl(context) + "?device_token=" + deviceToken;
        ApiClient client = ApiClient.getInstance();
        try {
            final URL url1 = new URL(url);
            // SSL is set up only for HTTPS; a malformed URL is logged and the request is still
            // sent.
            if(url1.getProtocol().toUpperCase().equals("HTTPS")) SslUtils.configure(client, url1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpRequest request = new ApiRequest(url);
        request.setTimeout(10000);

        ApiClient.getInstance().executeString(request, new ApiClient.HttpResponseListener() {
            @Override
            public void onCompleted(Exception exception, ApiResponse apiResponse, String newsResult) {
                // When the body is null the callback is not called, and the exception is not
                // passed on.
                if (newsResult != null) {
                    LogUtil.logVerbose("NotificationNewsHelper", "result json = " + newsResult);
                    callback.onResult(newsResult);
                }
            }
        });
    }

    public void fetchDeviceToken(TokenCallback callback) {
        String url = MiteNorUrls.getDeviceTokenUrl(context);
        ApiClient client = ApiClient.getInstance();
        try {
            final URL url1 = new URL(url);
            if(url1.getProtocol().toUpperCase().equals("HTTPS")) SslUtils.configure(client, url1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpRequest request = new ApiRequest(url);
        request.setTimeout(10000);

        ApiClient.getInstance().executeJSONObject(request, new ApiClient.ApiCallback() {
            @Override
            public void onCompleted(Exception exception, ApiResponse apiResponse, JSONObject result) {
                if (exception == null) {
                    try {
                        // The token is taken only when status is true; a missing device_token
                        // field yields an empty string from optString, which is stored and passed
                        // on.
                        if (result != null && result.getBoolean("status")) {
                            String tokenValue = result.optString("device_token");
                            // Stored before the callback so a later call finds it without another
                            // request.
                            SessionStore.setMobileToken(context, tokenValue);
                            callback.onToken(tokenValue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    exception.printStackTrace();
                }
            }
        });
    }

    private void uploadPairingInfo(String deviceToken, DeviceInfo device) {
        String url = MiteNorUrls.getPairingInfoUrl(context) + "&device_token=" + deviceToken;
        HttpRequest request = new PostRequest(url);
        request.setTimeout(10000);
        PairingInfoCollector collector = new PairingInfoCollector(context, device);
        // No request is sent when the collector has nothing to report.
        if (collector.getPairingInfo() == null) {
            return;
        }
        request.setBody(
                new body.StringBody(
                        gson.toJson(collector.getPairingInfo()))
        );

        ApiClient.getInstance().executeJSONObject(request, new ApiClient.ApiCallback() {
            @Override
            public void onCompleted(Exception exception, ApiResponse apiResponse, JSONObject result) {
                // The response is only logged; nothing is retried or returned.
                LogUtil.logVerbose("NotificationNewsHelper", "result json = " + result);
            }
        });
    }

    public void registerDevice(DeviceInfo info) {
        String deviceToken = SessionStore.getMobileToken(context);
        // An empty stored token means none has been fetched yet; getMobileToken must return
        // non-null here.
        if (!deviceToken.isEmpty()) {
           uploadPairingInfo(deviceToken, info);
        } else {
            fetchDeviceToken(new TokenCallback() {
                @Override
                public void onToken(String token) {
                    // Repeats the store already done inside fetchDeviceToken.
                    SessionStore.setMobileToken(context, token);
                    uploadPairingInfo(token, info);
                }
            });
        }
    }

    public void getNews(final NewsCallback mainCallback) {
        String deviceToken = SessionStore.getMobileToken(context);
        if (!deviceToken.isEmpty()) {
            fetchNews(deviceToken, mainCallback);
        } else {
            // If the token request fails, mainCallback is never called.
            fetchDeviceToken(new TokenCallback() {
                @Override
                public void onToken(String token) {
                    fetchNews(token, mainCallback);
                }
            });
        }
    }
}
