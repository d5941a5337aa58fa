/*
 * Configures a web-page service that loads the page MiteNorUrls.getWebSettingUrl builds for the
 * device. The constructor registers this instance with the base class for the UI, URL, sketch and
 * web-settings roles. Unlike the neighbouring web services, every flag here is a literal,
 * including a reload item that is always on. The menu item and action bar are on, while the
 * favourite, mirror and exit-to-main items are off. Rotation, the pass code, the host request, the
 * sketch menu and caching are all turned off or skipped.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.CacheSettings;
import app.plugin.DisplaySettings;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

public class AirSetupFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface, SketchFragment.SketchStateListener,CacheSettings {
    private static final String TAG = AirSetupFunc.class.toString();

    public AirSetupFunc() {
        super();
        // Each setter receives this same object, so the base class asks this class for UI, URL,
        // sketch and settings answers.
        setWebUiInterface(this);
        setWebUrlInterface(this);
        setSketchDelete(this);
        setWebSettingInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_AIR_SETUP.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // Context and f are ignored; only the device shapes the URL.
        return MiteNorUrls.getWebSettingUrl(device);
    }


    @Override
    public boolean needMenuItemReload() {
        // Returns true directly instead of following needUrlBar, so reload is offered even though
        // the URL bar is off.
        return true;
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
        return true;
    }

    @Override
    public boolean needMenuItemFav() {
        return false;
    }

    @Override
    public boolean needMenuItemMirror() {
        return false;
    }

    @Override
    public boolean needUrlBar() {
        return false;
    }

    @Override
    public boolean needExitToMainButton() { return false;}

    @Override
    public boolean skipPassCode() {
        return true;
    }

    @Override
    public boolean skipRequestHost() {
        return true;
    }

    @Override
    public boolean wantsSketchMenu() {
        return false;
    }

    @Override
    public void onSketchEnabled(SketchView mSketchView) { }

    @Override
    public void onSketchDisabled() { }

    @Override
    public boolean needCache() {
        return false;
    }
}
