/*
 * Runnable owned by TetherDeviceInfoCallback that rechecks the device stored in outer.deviceInfo,
 * which must be set before run() or the first line fails. If the device lacks display support, a
 * new search starts for a wired device of the same name, with results handled by
 * DeviceInfoFetchCallback. Otherwise the wired connection is recorded and the device is reported
 * as connected.
 */
package com.teltetix.iezvu.activity;

import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

import app.util2.LastMirrorPrefs;

class TetherDisplayCheckTask implements Runnable {
    final TetherDeviceInfoCallback outer;

    TetherDisplayCheckTask(TetherDeviceInfoCallback outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!this.outer.deviceInfo.supportsDisplay()) {
            GetDeviceInfoHelper deviceInfoHelper = new GetDeviceInfoHelper(this.outer.flow.activity.getApplicationContext());
            // A new helper is created on each run, and it waits up to 15000 ms.
            deviceInfoHelper.setTimeoutMs(15000);
            deviceInfoHelper.setTargetName(this.outer.deviceInfo.getName());
            deviceInfoHelper.setCallback(new DeviceInfoFetchCallback(this));
            deviceInfoHelper.setFilter(new WiredDeviceFilter(this));
            deviceInfoHelper.startSearch();
            return;
        }
        LastMirrorPrefs.saveWireConnected(this.outer.flow.activity.getApplicationContext(), true);
        this.outer.flow.activity.dismissProgressDialog();
        TetherDeviceInfoCallback tetherDeviceInfoCallback = this.outer;
        tetherDeviceInfoCallback.flow.activity.onDeviceConnected(tetherDeviceInfoCallback.deviceInfo);
    }
}
