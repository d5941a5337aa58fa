/*
 * Links Wi-Fi broadcasts and a single timeout to one NetworkCallback. The screen sets the
 * callback, registers the receiver and arms setTimeout. Each matching broadcast then reports
 * onSuggestionMatched or onSuccess, and the timeout reports onFailure if it fires while a callback
 * is still set. Setting the callback to null silences the receiver and cancels the pending
 * timeout.
 */
package com.teltetix.iezvu.guide.qrconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;
import android.os.Looper;

import app.wifi.WifiUtils;

/**
 * Tells the QR screen how joining the device's Wi-Fi goes: the network the phone is now on, a
 * suggestion that the system connected, or failure when no connection came within the timeout.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface NetworkCallback {
        void onFailure();

        void onSuccess(String connectedSsid);

        void onSuggestionMatched(WifiNetworkSuggestion suggestion);
    }

    /**
     * A main-looper handler, so onFailure runs on the UI thread whichever thread armed the
     * timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NetworkCallback callback;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // The callback is checked when the timeout fires, not when it was armed, so a callback
            // cleared in between gets no failure.
            if (callback != null) {
                callback.onFailure();
            }
        }
    };

    public void setCallback(NetworkCallback callback) {
        this.callback = callback;
        if (callback == null) {
            handler.removeCallbacks(timeout);
        }
    }

    /**
     * Reports failure when the callback is still set after this many milliseconds.
     */
    public void setTimeout(int millis) {
        // Removing first keeps only one timeout pending. For example, setTimeout(5000) followed by
        // setTimeout(10000) leaves a single failure due 10 seconds after the second call.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, millis);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback set, every broadcast is dropped.
        if (callback == null) {
            return;
        }
        if (WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION.equals(intent.getAction())) {
            WifiNetworkSuggestion suggestion = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_SUGGESTION);
            if (suggestion != null) {
                callback.onSuggestionMatched(suggestion);
            }
        } else {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                // The SSID is read from the phone's current connection, not from the broadcast.
                callback.onSuccess(WifiUtils.getConnectedSsid(context));
            }
        }
    }
}
