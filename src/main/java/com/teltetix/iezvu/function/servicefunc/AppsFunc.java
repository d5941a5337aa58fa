/*
 * Configures a web-page service that loads the page MiteNorUrls.getAppsUrl builds. It is the only
 * service in this group besides the cloud-video and comment pages whose URL builder receives all
 * three getUrl arguments. The constructor registers this instance for the UI and URL roles. The
 * flags ask for full screen always and by default, rotation, and the favourite, mirror and
 * exit-to-main items.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.DisplaySettings;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

public class AppsFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface {
    private static final String TAG = AppsFunc.class.toString();

    public AppsFunc() {
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return  ServiceBitmask.Service2.SERVICE_APPS.getKey();
    }
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // Context, device and f are all forwarded, so the extra string f can change the resulting
        // URL.
        return MiteNorUrls.getAppsUrl(context, device, f);
    }

    @Override
    public boolean needMenuItemReload() {
        // Mirrors needUrlBar, false here.
        return needUrlBar();
    }

    @Override
    public boolean alwaysFullScreen() {
        return true;
    }

    @Override
    public boolean defaultDisplay() {
        return false;
    }

    @Override
    public boolean defaultFullScreen() {
        return true;
    }

    public boolean noRotate() {
        return false;
    }

    @Override
    public boolean needActionBar() {
        return false;
    }

    @Override
    public boolean needDisplay() {
        return false;
    }

    @Override
    public boolean needMenuItem() {
        return false;
    }

    @Override
    public boolean needMenuItemFav() {
        return true;
    }

    @Override
    public boolean needMenuItemMirror() {
        return true;
    }

    @Override
    public boolean needUrlBar() {
        return false;
    }

    @Override
    public boolean needExitToMainButton() { return true;}
}
