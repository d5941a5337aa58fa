/*
 * Wraps a DeviceInfo as a row with no address or description and with the demo icon. connect
 * succeeds at once with the same DeviceInfo, so selecting the row needs no network step.
 */
package com.teltetix.iezvu.devicelist.item;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;

/**
 * A device that needs no network to be reached, such as the demo device.
 */
public class SimpleDeviceItem extends BaseDeviceItem {
    private final DeviceInfo deviceInfo;

    public SimpleDeviceItem(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public String getName() {
        return deviceInfo.getName();
    }

    @Override
    public String getIpAddress() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public int getIconResId() {
        return R.drawable.device_demo;
    }

    @Override
    public boolean isDirectMode() {
        // Always false, whatever the DeviceInfo is.
        return false;
    }

    @Override
    public Object getDevice() {
        return deviceInfo;
    }

    @Override
    public void connect(Activity activity, ConnectCallback callback) {
        // Answers synchronously, before connect returns.
        callback.onConnected(deviceInfo);
    }
}
