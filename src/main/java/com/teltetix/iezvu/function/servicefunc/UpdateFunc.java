/*
 * Opens the update notice page. Like SettingFunc, it registers itself as the URL source in its
 * constructor, and getUrl asks MiteNorUrls for the upgrade notice address of the device.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

/**
 * The maker's notice of updates for the device.
 */
public class UpdateFunc extends WebBaseFunc implements WebUrlInterface {
    private static final String TAG = UpdateFunc.class.toString();

    public UpdateFunc() {
        super();
        setWebUrlInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_UPDATE.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo deviceInfo, String sessionId) {
        // The session id is not used here; the third argument is always null.
        return MiteNorUrls.getUpgradeNoticeUrl(context, deviceInfo, null);
    }
}
