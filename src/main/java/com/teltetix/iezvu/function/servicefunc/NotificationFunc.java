package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.WebCategoryInterface;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

/**
 * The maker's news, a category of its web service.
 */
public class NotificationFunc extends WebBaseFunc implements WebUrlInterface, WebCategoryInterface {
    private static final String TAG = NotificationFunc.class.toString();

    public NotificationFunc() {
        super();
        setWebUrlInterface(this);
        setWebCatogeryInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_NOTIFICATION_NEWS.getKey();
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
