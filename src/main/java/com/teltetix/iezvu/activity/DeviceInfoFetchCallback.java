/*
 * Handles the result of a repeat device search started by TetherDisplayCheckTask, using the shared
 * TetherDeviceInfoCallback reached through task.outer. A timeout closes the progress dialog and
 * shows a "no device found" toast. A found device is stored on that shared callback, then either
 * rechecked or reported to the activity as connected.
 */
package com.teltetix.iezvu.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

import app.util.LogUtil;

import app.util2.LastMirrorPrefs;

class DeviceInfoFetchCallback implements GetDeviceInfoHelper.DeviceCallback {
    final TetherDisplayCheckTask task;

    DeviceInfoFetchCallback(TetherDisplayCheckTask task) {
        this.task = task;
    }

    @Override
    public void onTimeout() {
        this.task.outer.flow.activity.dismissProgressDialog();
        Toast.makeText(this.task.outer.flow.activity, R.string.msg_no_device_found, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        LogUtil.logVerbose(IEzVuActivity.TAG, "tetheringTurnedOn onDeviceInfoGet supportsDisplay = " + deviceInfo.supportsDisplay() + " , deviceInfo Name:" + deviceInfo.getName());
        TetherDeviceInfoCallback callback = this.task.outer;
        callback.deviceInfo = deviceInfo;
        if (!deviceInfo.supportsDisplay()) {
            // The check task is posted again after 200 ms, and it starts a new search while
            // display support is still missing, so this loop runs until a device reports display
            // support or a search times out.
            new Handler(Looper.getMainLooper()).postDelayed(this.task.outer.displayCheckTask, 200);
            return;
        }
        // Display support is confirmed here, so the wired connection is recorded before the dialog
        // closes and the device is handed over.
        LastMirrorPrefs.saveWireConnected(this.task.outer.flow.activity.getApplicationContext(), true);
        this.task.outer.flow.activity.dismissProgressDialog();
        TetherDeviceInfoCallback deviceInfoCallback = this.task.outer;
        deviceInfoCallback.flow.activity.onDeviceConnected(deviceInfoCallback.deviceInfo);
    }
}
