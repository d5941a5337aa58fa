/*
 * Holds two independent helpers: checkConnection reports through a callback whether NetworkUtil
 * supports and already has or can prepare a connection, and searchWiredDevices runs a
 * GetDeviceInfoHelper search limited to devices whose "type" parameter is "wire".
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import app.util.NetworkUtil;

public class ConnectionChecker {
    public interface ConnectionCallback {
        void onSuccess();
        void onFailure();
    }
    public void checkConnection(Activity activity, ConnectionCallback callback) {
        NetworkUtil networkUtil = new NetworkUtil(activity);
        if (networkUtil.isSupported()) {
            // prepare(true) runs only when isReady is false, by short-circuit evaluation; each
            // call ends in exactly one callback method.
            if (NetworkUtil.isReady(activity) || networkUtil.prepare(true)) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        } else {
            callback.onFailure();
        }
    }

    public void searchWiredDevices(Context context, GetDeviceInfoHelper.DeviceCallback callback) {
        GetDeviceInfoHelper finder = new GetDeviceInfoHelper(context);
        finder.setCallback(callback);
        finder.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
            @Override
            public boolean matches(DeviceInfo deviceInfo) {
                String type = deviceInfo.getParameter("type");
                if (type == null) return false;
                return type.equals("wire");
            }
        });
        // 15 * 1000 gives the search fifteen seconds before the callback's timeout handling takes
        // over.
        finder.setTimeoutMs(15 * 1000);
        finder.startSearch();
    }
}
