package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.WebCategoryInterface;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

/**
 * Shopping, a category of the maker's web service.
 */
public class ShoppingFunc extends WebBaseFunc implements WebUrlInterface, WebCategoryInterface {
    private static final String TAG = ShoppingFunc.class.toString();

    public ShoppingFunc() {
        super();
        setWebUrlInterface(this);
        setWebCatogeryInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_SHOPPING.getKey();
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
