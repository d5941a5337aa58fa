/*
 * Holds a Context so callers can build the demo query for a device without passing the context
 * each time; MiteNorUrls.deviceQuery does the work.
 */
package com.teltetix.iezvu.url;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

/**
 * The query that the demo's web page is asked with: the app, and the device that the phone is
 * connected to (none when null).
 */
public class DemoUrlBuilder {
    private final Context context;

    public DemoUrlBuilder(Context context) {
        this.context = context;
    }

    public String buildQuery(DeviceInfo connectedDevice) {
        return MiteNorUrls.deviceQuery(context, connectedDevice);
    }
}
