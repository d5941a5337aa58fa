/*
 * Connects to the stored preferred device, whose name and related SSID come from
 * MiteNorPreferenceActivity through the base class's fallbackSsid and targetSsid. Only onWifiReady
 * is overridden: it searches by that name, drops devices DeviceSupportChecker excludes, and vets
 * each result before passing it to the listener.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.activity.MiteNorPreferenceActivity;

import app.service.ServiceBitmask;

import account.DeviceNameFilter;

import device.DeviceSupportChecker;

public class PreferDeviceHelper extends DeviceHelper {
    String logTag = "(PreferDevice)";

    public PreferDeviceHelper(Context context) {
        super(context);
    }
    @Override
    public String getFallbackSsid() {
        return MiteNorPreferenceActivity.getPreferDeviceSsid(context);
    }

    @Override
    public String getTargetSsid() {
        return MiteNorPreferenceActivity.getSsidRelatedToPreferDevice(context);
    }

    @Override
    protected void onWifiReady() {
        logStatus(logTag, "listen to broadcast " + fallbackSsid);
        // No setTimeoutMs call is made here, unlike the searches in the other helpers.
        GetDeviceInfoHelper finder = new GetDeviceInfoHelper(context);
        finder.setLogTag("AutoConnectLog"+logTag);
        finder.setTargetName(fallbackSsid);
        finder.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
            @Override
            public boolean matches(DeviceInfo deviceInfo) {
                return !DeviceSupportChecker.isExcluded(deviceInfo);
            }
        });
        finder.setCallback(new GetDeviceInfoHelper.DeviceCallback() {
            @Override
            public void onTimeout() {
                logStatus(logTag, "broadcast timeout");
                if (listener != null) reportFailure(0);
                finder.stop();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                synchronized (PreferDeviceHelper.this) {
                    logStatus(logTag, "broadcast " + fallbackSsid + " received");
                    // 0x200000 equals 2097152, so the first test is true when that bit of the
                    // service bitmask is clear; a device lacking the bit and not supported fails
                    // with code 3 and stops the search, even with no listener attached.
                    if ((ServiceBitmask.getServiceBitmask(deviceInfo) & 0x200000) != 2097152 && !DeviceSupportChecker.isSupported(deviceInfo)) {
                        reportFailure(3);
                        finder.stop();
                        return;
                    }
                    if (listener != null) {
                        // A device that has the bit or is supported goes on to the usual
                        // known-pattern check and the rule that only the first chosen device
                        // reaches the listener.
                        if (DeviceNameFilter.isKnownPattern(deviceInfo.getName())) {
                            reportFailure(3);
                        } else if (PreferDeviceHelper.this.deviceInfo == null) { // only when no device has been chosen yet
                            listener.onDeviceFound(deviceInfo);
                        }
                    }
                    finder.stop();
                }
            }
        });
        finder.startSearch();
    }

}
