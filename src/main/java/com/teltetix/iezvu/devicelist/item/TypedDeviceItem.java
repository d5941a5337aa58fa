/*
 * Sorts its DeviceInfo by runtime class into a type key, and takes the description, the icon and
 * the theme lookup from that key. Direct mode comes from DeviceSupportChecker, not from the type.
 * connect succeeds at once with the wrapped DeviceInfo. applyTheme answers the callback set
 * beforehand with the key's icon path or with error 404.
 */
package com.teltetix.iezvu.devicelist.item;

import android.app.Activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.mitenor.R;

import org.json.JSONObject;

import device.DeviceSupportChecker;

/**
 * A device found on the network; its type (the DeviceInfo's family) gives its description and
 * icon.
 */
public class TypedDeviceItem extends BaseDeviceItem implements DeviceItemHandler {
    private final DeviceInfo deviceInfo;
    /**
     * Set through setCallback; while it is null, applyTheme reports nothing.
     */
    private HandlerCallback callback;

    public TypedDeviceItem(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The family's key, as the theme's icon list names it.
     */
    private String getType() {
        // The checks run in this order, so a DeviceInfo that is an instance of more than one class
        // gets the first key that matches; any other class gets the fallback key.
        if (deviceInfo instanceof AndroidRxInfo) {
            return "androidrx";
        } else if (deviceInfo instanceof AirPlayDeviceInfo) {
            return "airplay";
        } else if (deviceInfo instanceof DlnaDeviceInfo) {
            return "dlna";
        } else if (deviceInfo instanceof GoogleCastDeviceInfo) {
            return "googlecast";
        }
        return "mitenor";
    }

    @Override
    public String getName() {
        return deviceInfo.getName();
    }

    @Override
    public String getIpAddress() {
        // A null address becomes "", so callers and equals never see null; otherwise the address
        // is given in its textual form.
        return deviceInfo.getIpAddress() == null ? "" : deviceInfo.getIpAddress().getHostAddress();
    }

    @Override
    public String getDescription() {
        // Maps each key to a fixed label, and the default branch covers the fallback key.
        switch (getType()) {
            case "androidrx":
                return "Android";
            case "airplay":
                return "AirPlay";
            case "dlna":
                return "DLNA";
            case "googlecast":
                return "Google Cast";
            default:
                return "MiteNor";
        }
    }

    @Override
    public int getIconResId() {
        // Only the fallback type has its own icon; the four named families share the generic one.
        return getType().equals("mitenor") ? R.drawable.device_mitenor : R.drawable.device_other;
    }

    @Override
    public boolean isDirectMode() {
        return DeviceSupportChecker.isSupported(deviceInfo);
    }

    @Override
    public Object getDevice() {
        return deviceInfo;
    }

    @Override
    public void connect(Activity activity, ConnectCallback callback) {
        callback.onConnected(deviceInfo);
    }

    @Override
    public void setCallback(HandlerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void applyTheme(JSONObject iconTheme) {
        // optString with a default of "" sends both a missing key and an empty value down the
        // error path; the key is looked up even without a callback, but then nothing is reported.
        String url = iconTheme.optString(getType(), "");
        if (callback == null) {
            return;
        }
        if (url.isEmpty()) {
            // 404 is the only error code this method sends.
            callback.onError(404);
        } else {
            callback.onSuccess(url);
        }
    }

    /**
     * The same device found again is the same row.
     */
    @Override
    public boolean equals(Object o) {
        // The address is compared too, so two devices with the same name at different addresses
        // stay separate rows; hashing by name alone still agrees with this, since equal rows have
        // equal names.
        return o instanceof TypedDeviceItem && getName().equals(((TypedDeviceItem) o).getName())
                && getIpAddress().equals(((TypedDeviceItem) o).getIpAddress());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
