package com.teltetix.ezdisplay.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.util.LogUtil;

import java.lang.reflect.Method;

/**
 * Turns Wi-Fi off if it is on, then back on, and reports when the device has reconnected, or a
 * timeout if that takes longer than ten seconds. connectToWifi registers a receiver for Wi-Fi
 * state and network state and starts the timer; the receiver switches Wi-Fi and waits for a
 * connected network, and either the connection or the timeout calls disconnect, which unregisters
 * and clears the listener. It also reports whether mobile data is on.
 */
public class WifiHelper {
    private final Context context;
    private final int timeoutMillis = 10000;
    /**
     * True once Wi-Fi has been re-enabled by this helper; only then does a connected state count
     * as success.
     */
    boolean pendingReconnect = false;
    private boolean receiverRegistered = false;
    private WifiStateListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper, so the timeout callback runs on the main thread.
     */
    private TimeoutTask timeoutTask = new TimeoutTask();

    public WifiHelper(Context context) {
        this.context = context;
    }

    public interface WifiStateListener {
        void onConnected();
        void onTimeout();
    }

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                LogUtil.logVerbose("WifiHelper", "wifi state " + extraWifiState);
                switch (extraWifiState) {
                    // Wi-Fi state change is a sticky broadcast, so registering delivers the
                    // current state at once: enabled Wi-Fi is turned off first, unless this is the
                    // re-enable already in progress.
                    case WifiManager.WIFI_STATE_ENABLED:
                        LogUtil.logVerbose("WifiHelper", " connected");
                        if (!pendingReconnect) {
                            wifiManager.setWifiEnabled(false);
                        }
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        LogUtil.logVerbose("WifiHelper", " not connected");
                        // Example: ENABLED on register turns Wi-Fi off, DISABLED then turns it on
                        // and sets pendingReconnect, and the later CONNECTED network state
                        // completes the cycle.
                        wifiManager.setWifiEnabled(true);
                        pendingReconnect = true;
                        break;
                }
            } else if ((intent.getAction().equals("android.net.wifi.STATE_CHANGE"))) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                LogUtil.logVerbose("WifiHelper", networkInfo.getDetailedState().toString());
                // Connected states seen before the re-enable are ignored.
                if (pendingReconnect && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    pendingReconnect = false;
                    if(listener != null) listener.onConnected();
                    disconnect();
                }
            }
        }
    };

    public boolean isMobileDataEnabled() {
        boolean isMobileDataEnable = false;
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyService.getSimState();
        // Without a ready SIM the answer is false.
        if (simState == TelephonyManager.SIM_STATE_READY) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                return telephonyService.isDataEnabled();
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Class cmClass = connectivityManager.getClass();
                try {
                    // Before API 26 the hidden getMobileDataEnabled is called by reflection; any
                    // failure leaves the result false.
                    Method method = Class.forName(cmClass.getName()).getDeclaredMethod("getMobileDataEnabled");
                    method.setAccessible(true);
                    isMobileDataEnable = (Boolean) method.invoke(connectivityManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return isMobileDataEnable;
    }

    private class TimeoutTask implements Runnable {
        @Override
        public void run() {
            // Does nothing after disconnect, since that clears the listener.
            if (listener != null) {
                listener.onTimeout();
                disconnect();
            }
        }
    }

    public void connectToWifi(WifiStateListener listener) {
        if (!receiverRegistered) {
            pendingReconnect = false; // reset
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            context.registerReceiver(stateReceiver, intentFilter);
        }
        // Each call restarts the ten-second window and replaces the listener; the receiver is
        // registered only once.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, this.timeoutMillis);
        this.listener = listener;
    }

    public void disconnect() {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(stateReceiver);
        }
        // Can be called again: the flag skips a second unregister, and removing a callback that
        // isn't posted does nothing.
        handler.removeCallbacks(timeoutTask);
        listener = null;
    }
}
