/*
 * Searches for one device through the SDK's shared DeviceFinder and reports the first match or a
 * timeout to a callback. The helper registers as a finder listener in its constructor. startSearch
 * or startSearchFor then arms a main-thread timeout and starts the search. Whichever comes first,
 * a match in onDeviceAdded or the timeout, calls stopAndRelease, which cancels the timer, stops
 * the finder and drops it. The finder reference is then null, so each instance serves a single
 * search.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.support.NotificationConfig;

import com.teltetix.androidkit.mitenor.DeviceFinder;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import account.DebugHistory;

import device.DeviceSupportChecker;

import logging.LogEntry;

public class GetDeviceInfoHelper implements DeviceFinder.Listener{
    private DeviceFinder finder;
    private String targetName="";
    private String targetIp="";
    private String logTag="";
    /**
     * Read when the search starts, so setTimeoutMs must be called before startSearch to take
     * effect.
     */
    private int timeoutMs=12000;
    private Context context;
    /**
     * Bound to the main Looper, so the timeout callback always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private DeviceFilter deviceFilter;
    private TimeoutTask timeoutTask;
    private DeviceCallback callback;

    public interface DeviceFilter {
        boolean matches(DeviceInfo deviceInfo);
    }
    private class TimeoutTask implements Runnable {
        @Override
        public void run() {
            stopAndRelease();
            if (callback != null) {
                callback.onTimeout();
            }
            logStatus("timeout executed");
        }
    }
    /**
     * The listener is registered here, before any search starts, and stays registered until
     * stopAndRelease removes it.
     */
    public GetDeviceInfoHelper(Context context) {
        this.context = context;
        finder = MiteNorSdk.getSharedSdk().getDeviceFinder();
        finder.addListener(this);
    }

    /**
     * Cancels the timer before stopping the finder, so a match and a timeout cannot both reach the
     * callback.
     */
    private void stopAndRelease() {
        cancelTimeout();
        if (finder != null) {
            finder.stop();
            finder.removeListener(this);
            finder = null;
        }
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Each start creates a new task, and cancelTimeout removes only the latest one.
     */
    private void startTimeout() {
        timeoutTask = new TimeoutTask();
        logStatus("timeout Runnable start");
        handler.postDelayed(timeoutTask, timeoutMs);
    }

    public void setCallback(DeviceCallback callback) {
        this.callback = callback;
    }
    public interface DeviceCallback {
        void onDeviceFound(DeviceInfo deviceInfo);
        void onTimeout();
    }
    public void setLogTag(String logTag){
        this.logTag=logTag;
    }
    public void setTargetIp(String targetIp){
        this.targetIp=targetIp;
    }
    public void setFilter(DeviceFilter filter) {
        this.deviceFilter = filter;
    }
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
    /**
     * Arms the timer first, so even a finder that never reports a device ends in onTimeout.
     */
    public void startSearch() {
        startTimeout();
        finder.search();
    }

    public void startSearchFor(String query) {
        startTimeout();
        finder.search(query);
    }
    public void stop() {
        stopAndRelease();
    }
    protected void logStatus(String message) {
        // With no log tag set, status messages are dropped.
        if(logTag.equals("")) return;
        DateFormat dateFormat = new SimpleDateFormat("h:mm:ss a");
        String timeStr = dateFormat.format(Calendar.getInstance().getTime());
        LogEntry logEntry=new LogEntry("AutoConnectLog"+logTag,message + " " +timeStr);
        DebugHistory.recordAndNotify(context,logEntry, NotificationConfig.NotificationOption.NOTIFICATION_AUTO_CONNECT);
    }
    @Override
    public void onDeviceAdded(DeviceFinder target, DeviceInfo deviceInfo) {
        // Without a filter, every device goes straight to the name, SSID, support and IP checks
        // below.
        if (deviceFilter != null) {
            // if filter is set and not match, skip it
            if (!deviceFilter.matches(deviceInfo)) {
                return;
            }

            // wired devices are only accepted when a filter is set
            String type = deviceInfo.getParameter("type");
            // A filtered wired device is accepted without further checks only when no target name
            // is set; stop() runs first, so the finder is released before the callback, which must
            // already be set.
            if (targetName.isEmpty()&& type != null && type.equals("wire")) {
                stop();
                callback.onDeviceFound(deviceInfo);
                return;
            }
        }

        String name = deviceInfo.getName();
        String ssid = deviceInfo.getParameter("ssid");
        // Any one test is enough: the name or a non-empty ssid parameter equals targetName,
        // DeviceSupportChecker accepts the device, or its host address equals targetIp. With the
        // default empty targetName and targetIp, only the support check can match.
        if (targetName.equals(name)
                || (ssid != null && !ssid.isEmpty() && targetName.equals(ssid)) || DeviceSupportChecker.isSupported(deviceInfo)|| deviceInfo.getIpAddress().getHostAddress().equals(targetIp)){
            stop();
            callback.onDeviceFound(deviceInfo);
        }
    }
    @Override
    public void onDeviceRemoved(DeviceFinder target, DeviceInfo deviceInfo) {

    }
}
