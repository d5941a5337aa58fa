package com.teltetix.iezvu.activity;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

import app.util.LogUtil;

import app.util2.LastMirrorPrefs;

/**
 * Holds the latest DeviceInfo shared with displayCheckTask; that task reads deviceInfo, so it must
 * be set before the task is posted.
 */
class TetherDeviceInfoCallback implements GetDeviceInfoHelper.DeviceCallback {
    DeviceInfo deviceInfo;
    TetherDisplayCheckTask displayCheckTask;
    final TetheringFlowCallback flow;

    TetherDeviceInfoCallback(TetheringFlowCallback flow) {
        this.flow = flow;
        this.displayCheckTask = new TetherDisplayCheckTask(this);
    }

    @Override
    public void onTimeout() {
        this.flow.showTetheringFragment();
    }

    /**
     * The finder reports from its own thread; the device is taken on the main thread, which
     * shows it.
     */
    @Override
    public void onDeviceFound(final DeviceInfo deviceInfo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deviceFound(deviceInfo);
            }
        });
    }

    private static boolean serviceBitClear(DeviceInfo deviceInfo) {
        try {
            return (Integer.parseInt(deviceInfo.getParameter("mitenor.service.android"), 16) & 0x8000) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void deviceFound(DeviceInfo deviceInfo) {
        LogUtil.logVerbose(IEzVuActivity.TAG, "tether device get , supportsDisplay = " + deviceInfo.supportsDisplay() + ", deviceInfo Name:" + deviceInfo.getName());
        // The parameter is parsed as hex; a missing or non-hex value counts as the bit being set.
        // When bit 0x8000 is clear, the device is accepted without checking display support.
        // Example: "7fff" gives a clear bit, so it connects.
        if (serviceBitClear(deviceInfo)) {
            this.deviceInfo = deviceInfo;
            LastMirrorPrefs.saveWireConnected(this.flow.activity.getApplicationContext(), true);
            this.flow.activity.dismissProgressDialog();
            this.flow.activity.onDeviceConnected(this.deviceInfo);
        } else if (deviceInfo.supportsDisplay()) {
            this.deviceInfo = deviceInfo;
            LastMirrorPrefs.saveWireConnected(this.flow.activity.getApplicationContext(), true);
            this.flow.activity.dismissProgressDialog();
            this.flow.activity.onDeviceConnected(this.deviceInfo);
        } else {
            // Bit set but no display yet: the device is kept and the display check is posted to
            // the main thread.
            this.deviceInfo = deviceInfo;
            new Handler(Looper.getMainLooper()).post(this.displayCheckTask);
        }
    }
}
