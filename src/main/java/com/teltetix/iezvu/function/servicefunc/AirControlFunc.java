/*
 * Configures a web-page service that loads the page MiteNorUrls.getRs232CtrlUrl builds for the
 * device. The constructor registers this instance with the base class only for the UI and URL
 * roles, so no sketch, settings or cache answers come from here. The flags ask for full screen
 * always and by default, an action bar, no rotation, and the favourite, mirror and exit-to-main
 * items.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.DisplaySettings;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

public class AirControlFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface {
    private static final String TAG = AirControlFunc.class.toString();

    public AirControlFunc() {
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return  ServiceBitmask.Service2.SERVICE_AIR_CONTROL.getKey();
    }
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // Only the device argument is used; context and f are ignored.
        return MiteNorUrls.getRs232CtrlUrl(device);
    }

    @Override
    public boolean needMenuItemReload() {
        // Follows needUrlBar, which is false here, so no reload item is asked for.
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
        return true;
    }

    @Override
    public boolean needActionBar() {
        return true;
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
    public boolean needMenuItemFav() { return true; }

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
