/*
 * Search filter for the repeat display check: it accepts a device only when its "type" parameter
 * equals "wire" exactly, with case mattering and a missing value rejected.
 */
package com.teltetix.iezvu.activity;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;

class WiredDeviceFilter implements GetDeviceInfoHelper.DeviceFilter {
    final TetherDisplayCheckTask task;

    WiredDeviceFilter(TetherDisplayCheckTask task) {
        this.task = task;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo) {
        String type = deviceInfo.getParameter("type");
        return type != null && type.equals("wire");
    }
}
