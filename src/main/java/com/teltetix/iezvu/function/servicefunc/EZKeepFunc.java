package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.WebCategoryInterface;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

/**
 * Kept pages, a category of the maker's web service.
 */
public class EZKeepFunc extends WebBaseFunc implements WebUrlInterface, WebCategoryInterface {
    private static final String TAG = EZKeepFunc.class.toString();

    public EZKeepFunc() {
        super();
        setWebUrlInterface(this);
        setWebCatogeryInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_EZKEEP.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo deviceInfo, String sessionId) {
        return MiteNorUrls.getWebUrl(context, deviceInfo, sessionId);
    }

    @Override
    public String getWebCategory() {
        return getSaveUsedKey();
    }
}
