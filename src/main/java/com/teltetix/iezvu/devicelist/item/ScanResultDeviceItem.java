/*
 * Wraps a ScanResult as a list row named after its SSID. The row has no address, a fixed
 * description and icon, and direct mode always on. Its connect step never joins the network and
 * always fails with WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER. Rows compare equal by SSID, the same key
 * that WifiResultManager uses.
 */
package com.teltetix.iezvu.devicelist.item;

import android.app.Activity;
import android.net.wifi.ScanResult;

import com.teltetix.mitenor.R;

/**
 * The Wi-Fi access point of a device that the phone is not connected to. Since Android 10 an
 * app can no longer join a network by itself, so connecting sends the user to the Wi-Fi
 * settings (WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER), where the device's network is picked.
 */
public class ScanResultDeviceItem extends BaseDeviceItem {

    public enum ConnectError {
        WIFI_PASSWORD_ERROR,
        WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER,
        DIALOG_CANCELLED,
        SEARCH_TIME_OUT
    }

    private final ScanResult scanResult;

    public ScanResultDeviceItem(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    @Override
    public String getName() {
        return scanResult.SSID;
    }

    @Override
    public String getIpAddress() {
        return "";
    }

    @Override
    public String getDescription() {
        return "Wi-Fi";
    }

    @Override
    public int getIconResId() {
        return R.drawable.device_other;
    }

    @Override
    public boolean isDirectMode() {
        // Always true, because the row stands for a device's own access point.
        return true;
    }

    @Override
    public Object getDevice() {
        return scanResult;
    }

    @Override
    public String getSsid() {
        return scanResult.SSID;
    }

    @Override
    public void connect(Activity activity, ConnectCallback callback) {
        // Fails synchronously, so the caller's callback runs before connect returns.
        callback.onFailed(ConnectError.WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the SSID, so two scan results of one network count as the
        // same row.
        return o instanceof ScanResultDeviceItem && getName().equals(((ScanResultDeviceItem) o).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
