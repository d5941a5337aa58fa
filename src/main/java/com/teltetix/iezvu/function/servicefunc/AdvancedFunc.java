/*
 * Configures a web-page service that shows the page MiteNorUrls.getMainPageUrl builds for the
 * device. The base class gets that URL and a fixed set of display, menu, sketch and cache answers
 * from this class. The constructor gives this same instance to the base class for four roles, so
 * every answer below comes from this object. needMenuItemReload is the only answer not written as
 * a literal: it returns needUrlBar, which is false.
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

/**
 * Advanced service.
 */
public class AdvancedFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface, SketchFragment.SketchStateListener,CacheSettings {
    private static final String TAG = AdvancedFunc.class.toString();

    /**
     * Hands this object to the base class as its web UI, URL, sketch and web-settings callbacks,
     * all of which this class implements.
     */
    public AdvancedFunc() {
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
        setSketchDelete(this);
        setWebSettingInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_ADVANCED.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // Context and f are ignored, so the URL depends only on the device passed in.
        return MiteNorUrls.getMainPageUrl(device);
    }


    @Override
    public boolean needMenuItemReload() {
        // Tied to needUrlBar, so turning the URL bar on also turns on the reload item.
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
        return true;
    }

    @Override
    public boolean skipRequestHost() { return true; }

    @Override
    public boolean wantsSketchMenu() {
        return false;
    }

    @Override
    public void onSketchEnabled(SketchView mSketchView) { }

    @Override
    public void onSketchDisabled() { }


    @Override
    public boolean needCache() { return false; }
}
