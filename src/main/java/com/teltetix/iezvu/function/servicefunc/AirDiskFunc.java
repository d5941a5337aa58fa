/*
 * Configures a web-page service that loads the page MiteNorUrls.getAirdiskUrl builds. The device
 * is looked up in the DeviceManager singleton rather than taken from the caller. The constructor
 * registers this instance with the base class for the UI and URL roles only. Both alwaysFullScreen
 * and defaultDisplay are true, and needDisplay is also true; the flags also ask for no rotation
 * and the favourite, mirror and exit-to-main items.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.DisplaySettings;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

import device.DeviceManager;

public class AirDiskFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface  {
    private static final String TAG = AirDiskFunc.class.toString();

    public AirDiskFunc() {
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return  ServiceBitmask.Service2.SERVICE_AIR_DISK.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // The device parameter, context and f are all ignored; the URL comes from whatever
        // DeviceInfo DeviceManager holds at the moment of the call.
        return MiteNorUrls.getAirdiskUrl(DeviceManager.getInstance().getDeviceInfo());
    }


    @Override
    public boolean needMenuItemReload() {
        // Mirrors needUrlBar, so the reload item stays off while the URL bar is off.
        return needUrlBar();
    }

    @Override
    public boolean alwaysFullScreen() {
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

    public boolean noRotate() {
        return true;
    }

    @Override
    public boolean needActionBar() {
        return false;
    }

    @Override
    public boolean needDisplay() {
        return true;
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
