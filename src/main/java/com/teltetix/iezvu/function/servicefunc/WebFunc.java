/*
 * Configures the general web service by registering the object itself as display settings, URL
 * source, media flag provider and category provider of WebBaseFunc. As a result, the base class
 * opens a fragment tagged with this class's name, with category "web", the session URL from
 * MiteNorUrls.getWebUrl and the serverinfo flag. The ezboard branch is therefore never taken here.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.DisplaySettings;
import app.plugin.WebCategoryInterface;
import app.plugin.WebMediaInterface;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

public class WebFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface, WebMediaInterface, WebCategoryInterface {
    private static final String TAG = WebFunc.class.toString();
    /**
     * Touch and cache interfaces are not registered, so those hooks stay null and
     * createWebViewFragment skips them.
     */
    public WebFunc(){
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
        setWebMediaInterface(this);
        setWebCatogeryInterface(this);
    }
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_WEB.getKey();
    }

    @Override
    public String getWebCategory() {
        return "web";
    }

    @Override
    public boolean needUrlBar() {
        return true;
    }

    @Override
    public boolean needDisplay() {
        return true;
    }

    @Override
    public boolean needMenuItem() {
        return true;
    }

    /**
     * Follows needUrlBar, so turning the URL bar off also removes the reload menu item.
     */
    @Override
    public boolean needMenuItemReload() {
        return needUrlBar();
    }

    @Override
    public boolean needMenuItemMirror() {
        return true;
    }

    @Override
    public boolean needMenuItemFav() {
        return true;
    }

    @Override
    public boolean defaultDisplay() {
        return true;
    }

    @Override
    public boolean defaultFullScreen() {
        return false;
    }

    @Override
    public boolean alwaysFullScreen() {
        return false;
    }

    @Override
    public boolean needActionBar() {
        return true;
    }


    @Override
    public boolean needExitToMainButton() {
        return false;
    }

    public boolean noRotate() {
        return false;
    }
    @Override
    public String getUrl(Context context, DeviceInfo deviceInfo, String sessionId) {
        return MiteNorUrls.getWebUrl(context, deviceInfo, sessionId);
    }

    @Override
    public boolean addServerUrlInfo() {
        return true;
    }
}
