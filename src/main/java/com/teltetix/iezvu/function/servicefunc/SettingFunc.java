/*
 * Opens the device's settings page. The constructor registers this object with WebBaseFunc as its
 * URL source, and getUrl returns the device's web setting address. The tag is fixed to this class.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

/**
 * The device's settings page on its own web server.
 */
public class SettingFunc extends WebBaseFunc implements WebUrlInterface {
    private static final String TAG = SettingFunc.class.toString();

    public SettingFunc() {
        super();
        // The registration has to happen here, or WebBaseFunc has no URL source from this class.
        setWebUrlInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_SETTING.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * The address depends only on deviceInfo; context and sessionId are not passed on.
     */
    @Override
    public String getUrl(Context context, DeviceInfo deviceInfo, String sessionId) {
        return MiteNorUrls.getWebSettingUrl(deviceInfo);
    }
}
