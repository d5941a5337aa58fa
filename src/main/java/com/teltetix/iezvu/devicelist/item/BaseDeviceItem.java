/*
 * Defines what the device list needs from each row: display text, icon and address, direct mode,
 * and the object underneath. Its connect step answers through ConnectCallback with either a
 * DeviceInfo or a ScanResultDeviceItem.ConnectError.
 */
package com.teltetix.iezvu.devicelist.item;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * One row of the device list: a device found on the network, the demo device, or the Wi-Fi
 * access point of a device that is not on the phone's network yet.
 */
public abstract class BaseDeviceItem {

    /**
     * The answer to connect: a usable DeviceInfo, or the reason why there is none.
     */
    public interface ConnectCallback {
        void onConnected(DeviceInfo deviceInfo);

        void onFailed(ScanResultDeviceItem.ConnectError error);
    }

    public abstract String getName();

    /**
     * The device's address as text, or "" when the item has none.
     */
    public abstract String getIpAddress();

    public abstract String getDescription();

    public abstract int getIconResId();

    /**
     * True when the phone reaches the device through the device's own access point.
     */
    public abstract boolean isDirectMode();

    /**
     * The DeviceInfo, or for a Wi-Fi access point its ScanResult.
     */
    public abstract Object getDevice();

    /**
     * The Wi-Fi network that the item stands for, or null.
     */
    public String getSsid() {
        // The default null means the item stands for no network; only items tied to a Wi-Fi
        // network override this.
        return null;
    }

    public abstract void connect(Activity activity, ConnectCallback callback);
}
