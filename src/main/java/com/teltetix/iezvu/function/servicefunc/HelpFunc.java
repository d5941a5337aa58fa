/*
 * Registers itself in its constructor as its own URL source, so its web base asks this class for
 * the page. The address it gives ignores the device and the session id.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

/**
 * The maker's help page.
 */
public class HelpFunc extends WebBaseFunc implements WebUrlInterface {
    private static final String TAG = HelpFunc.class.toString();

    public HelpFunc() {
        super();
        setWebUrlInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_HELP.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo deviceInfo, String sessionId) {
        return MiteNorUrls.getAdbUrl(context);
    }
}
