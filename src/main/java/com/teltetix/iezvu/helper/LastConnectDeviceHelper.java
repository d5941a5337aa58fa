/*
 * Reconnects to the last used device, whose name and SSID come from LastDevicePrefs through the
 * base class's fallbackSsid and targetSsid. connectLastDevice picks a route: with a hotspot on, or
 * when Wi-Fi is on another network whose extra info is not a known pattern, it listens for the
 * device's broadcast; when already on the stored SSID it calls onWifiReady; otherwise it calls
 * startScan. Both searches last three seconds and hand a non-excluded result to the listener only
 * when no device is chosen yet.
 */
package com.teltetix.iezvu.helper;

import app.wifi.WifiUtils;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;

import account.DeviceNameFilter;
import account.LastDevicePrefs;

import device.DeviceSupportChecker;

public class LastConnectDeviceHelper extends DeviceHelper {
    String logTag = "(LastDevice)";

    public LastConnectDeviceHelper(Context context) {
        super(context);
    }
    @Override
    public String getFallbackSsid() {
        return LastDevicePrefs.getLastDeviceName(context);
    }

    @Override
    public String getTargetSsid() {
        return LastDevicePrefs.getLastDeviceSsid(context);
    }

    public void connectLastDevice() {
        logStatus(logTag, "start");
        // Fails with code 3 only when no name is stored and isConnectedToDevice returns false;
        // either a stored name or that check passing lets the attempt go on.
        if ((fallbackSsid == null || fallbackSsid.isEmpty()) && !isConnectedToDevice()) {
            reportFailure(3);
            return;
        }
        // With the hotspot on, Wi-Fi state is left alone and the broadcast is awaited directly.
        if (isHotspotEnabled()) {
            listenForLastDevice();
            return;
        }
        if (!wifiManager.isWifiEnabled()) {
            logStatus(logTag, "set wifi on");
            wifiManager.setWifiEnabled(true);
        }
        // A null SSID or one other than targetSsid leads to listening or scanning; only a match on
        // the stored SSID goes straight to onWifiReady.
        if (WifiUtils.getConnectedSsid(context) == null || !matchesLastDevice()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // On another Wi-Fi network whose extra info is not a known pattern, the broadcast is
            // listened for first, and its timeout falls back to startScan.
            if (networkInfo.isConnected() && !DeviceNameFilter.isKnownPattern(networkInfo.getExtraInfo())) {
                listenForLastDevice();
            } else {
                startScan();
            }
        } else {
            onWifiReady();
        }
    }

    private void listenForLastDevice() {
        logStatus(logTag, "listen to broadcast " + fallbackSsid);
        GetDeviceInfoHelper finder = new GetDeviceInfoHelper(context);
        finder.setLogTag("AutoConnectLog" + logTag);
        finder.setTimeoutMs(3*1000);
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
                logStatus(logTag, "broadcast timeout");
                // Unlike onWifiReady, this timeout reports no failure and falls back to startScan
                // after stopping the finder.
                finder.stop();
                startScan();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                synchronized (LastConnectDeviceHelper.this) {
                    logStatus(logTag, "broadcast " + fallbackSsid + " received");
                    // Known-pattern names fail with code 3; otherwise the device reaches the
                    // listener only when none is chosen yet, and the finder stops in every case.
                    if (listener != null) {
                        if (DeviceNameFilter.isKnownPattern(deviceInfo.getName())) {
                            reportFailure(3);
                        } else if (LastConnectDeviceHelper.this.deviceInfo == null) { // only when no device has been chosen yet
                            listener.onDeviceFound(deviceInfo);
                        }
                    }
                    finder.stop();
                }
            }
        });
        finder.startSearch();
    }

    private boolean matchesLastDevice() {
        String currentSsid = WifiUtils.getConnectedSsid(context);
        if (currentSsid == null) return false;
        // compareTo returning 0 means an exact, case-sensitive match with targetSsid, so "Home"
        // does not match "home".
        return currentSsid.compareTo(targetSsid) == 0;
    }

    /**
     * Same three-second search as listenForLastDevice, but its timeout ends the attempt with code
     * 0 instead of scanning.
     */
    @Override
    protected void onWifiReady() {
        logStatus(logTag, "listen to broadcast " + fallbackSsid);
        GetDeviceInfoHelper finder = new GetDeviceInfoHelper(context);
        finder.setLogTag("AutoConnectLog" + logTag);
        finder.setTimeoutMs(3*1000);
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
                logStatus(logTag, "broadcast timeout");
                if (listener != null) reportFailure(0);
                finder.stop();
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                logStatus(logTag, "broadcast " + fallbackSsid + " received");
                synchronized (LastConnectDeviceHelper.this) {
                    if (listener != null) {
                        if (DeviceNameFilter.isKnownPattern(deviceInfo.getName())) {
                            reportFailure(3);
                        } else if (LastConnectDeviceHelper.this.deviceInfo == null) { // only when no device has been chosen yet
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
        // Same "EZAir1,1" rmodel exclusion as in IpConnectDeviceHelper; other info types always
        // pass.
        if (deviceInfo instanceof AirPlayDeviceInfo) {
            AirPlayDeviceInfo airPlayDeviceInfo = (AirPlayDeviceInfo) deviceInfo;
            String rmodel = airPlayDeviceInfo.getParameter("rmodel");
            if (rmodel !=null && rmodel.contentEquals("EZAir1,1")) return true;
        }
        return false;
    }
}
