/*
 * Finds a device at a user-given IP address, as a DeviceHelper variant whose target and fallback
 * SSIDs are both empty. connectToIp stores the address, turns Wi-Fi on if needed and runs a
 * three-second GetDeviceInfoHelper search aimed at that IP; onWifiReady instead searches by
 * fallbackSsid with an exclusion filter. Either search stops its finder on the first result and
 * passes a device to the listener only when none has been chosen yet and its name is not a known
 * pattern.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;

import account.DeviceNameFilter;

import device.DeviceSupportChecker;

public class IpConnectDeviceHelper extends DeviceHelper {
    /**
     * Read by searchDevice; an empty string makes connectToIp fail at once with code 3, before any
     * Wi-Fi change.
     */
    private String ipAddress = "";

    public IpConnectDeviceHelper(Context context) {
        super(context);
    }
    @Override
    public String getFallbackSsid() {
        return "";
    }

    @Override
    public String getTargetSsid() {
        return "";
    }

    public void connectToIp(String ip) {
        ipAddress = ip;
        if (ip.isEmpty()) {
            reportFailure(3);
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            // Wi-Fi is switched on without waiting for it; the search starts right after.
            wifiManager.setWifiEnabled(true);
        }
        searchDevice();
    }

    private void searchDevice() {
        final GetDeviceInfoHelper finder = new GetDeviceInfoHelper(context);
        finder.setTargetIp(ipAddress);
        finder.setTimeoutMs(3*1000);
        finder.setCallback(new GetDeviceInfoHelper.DeviceCallback() {
            @Override
            public void onTimeout() {
                // The finder is stopped first; failure 3 is reported only while a listener is
                // attached.
                finder.stop();
                if (listener != null) reportFailure(3);
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                // Locked on the helper instance, the same monitor its other search callback uses;
                // the finder is stopped whether or not the device was accepted.
                synchronized (IpConnectDeviceHelper.this) {

                    if (listener != null) {
                        if (DeviceNameFilter.isKnownPattern(deviceInfo.getName())) {
                            reportFailure(3);
                        } else if (IpConnectDeviceHelper.this.deviceInfo == null) { // only when no device has been chosen yet
                            listener.onDeviceFound(deviceInfo);
                        }
                    }
                    finder.stop();
                }
            }
        });
        finder.startSearchFor(ipAddress);
    }

    @Override
    protected void onWifiReady() {
        GetDeviceInfoHelper finder = new GetDeviceInfoHelper(context);
        finder.setTargetName(fallbackSsid);
        finder.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
            @Override
            public boolean matches(DeviceInfo deviceInfo) {
                return !isExcludedDevice(deviceInfo) && !DeviceSupportChecker.isExcluded(deviceInfo);
            }
        });
        finder.setCallback(new GetDeviceInfoHelper.DeviceCallback() {
            @Override
            public void onTimeout() {
                // Unlike the IP search, this timeout reports code 0, before stopping the finder.
                if (listener != null) reportFailure(0);
                finder.stop();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                synchronized (IpConnectDeviceHelper.this) {

                    if (listener != null) {
                        if (DeviceNameFilter.isKnownPattern(deviceInfo.getName())) {
                            reportFailure(3);
                        } else if (IpConnectDeviceHelper.this.deviceInfo == null) { // only when no device has been chosen yet
                            listener.onDeviceFound(deviceInfo);
                        }
                    }
                    finder.stop();
                }
            }
        });
        finder.startSearch();
    }

    private boolean isExcludedDevice(DeviceInfo deviceInfo) {
        // Excludes only AirPlayDeviceInfo results whose rmodel parameter reads "EZAir1,1"; any
        // other info type or a missing rmodel passes.
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            AirPlayDeviceInfo airPlayDeviceInfo = (AirPlayDeviceInfo) deviceInfo;
            String rmodel = airPlayDeviceInfo.getParameter("rmodel");
            if (rmodel !=null && rmodel.contentEquals("EZAir1,1")) return true;
        }
        return false;
    }
}
