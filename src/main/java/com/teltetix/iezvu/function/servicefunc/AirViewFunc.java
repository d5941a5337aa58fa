/*
 * Configures a web-page service that loads the page MiteNorUrls.getCbvUrl builds for the device.
 * The constructor registers this instance with the base class for the UI and URL roles only. The
 * flags leave full screen, the display, the action bar and the menu item off. They turn on the
 * favourite, mirror and exit-to-main items, and skipPassCode and skipRequestHost both return true.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.DisplaySettings;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

public class AirViewFunc extends WebBaseFunc implements DisplaySettings,WebUrlInterface {
    private static final String TAG = AirViewFunc.class.toString();

    public AirViewFunc() {
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_AIR_VIEW.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // Only the device is used; context and f do not affect the URL.
        return MiteNorUrls.getCbvUrl(device);
    }


    @Override
    public boolean needMenuItemReload() {
        // Follows needUrlBar, which is false, so no reload item.
        return needUrlBar();
    }

    @Override
    public boolean alwaysFullScreen() {
        return false;
    }

    @Override
    public boolean defaultDisplay() {
        return false;
    }

    @Override
    public boolean defaultFullScreen() {
        return false;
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

    @Override
    public boolean skipPassCode() {
        // Returns true, as skipRequestHost below does.
        return true;
    }

    @Override
    public boolean skipRequestHost() {
        return true;
    }
}
