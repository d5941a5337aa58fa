package com.whitebyte.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Stand-in for the Wi-Fi hotspot helper library (not served): tells whether the phone's own
 * hotspot is on, through the platform's hidden WifiManager.isWifiApEnabled.
 */
public class WifiApManager {
    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiApEnabled() {
        try {
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }
}
