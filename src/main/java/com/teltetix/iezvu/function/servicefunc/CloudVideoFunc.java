/*
 * Configures a web-page service that loads the page MiteNorUrls.getCloudVideoUrl builds from the
 * context, the device and f. The constructor registers this instance with the base class for four
 * roles: UI, URL, media and web category. The category is the literal "cloud_video".
 * addServerUrlInfo returns true, so this service asks the base class to add server URL details.
 * The flags start in full screen without forcing it, and turn on the action bar, the display, the
 * menu item and the favourite and mirror items.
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

public class CloudVideoFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface, WebMediaInterface, WebCategoryInterface {
    private static final String TAG = CloudVideoFunc.class.toString();

    public CloudVideoFunc() {
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
        setWebMediaInterface(this);
        // Registers the category role, so the base class can get "cloud_video" from
        // getWebCategory.
        setWebCatogeryInterface(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return  ServiceBitmask.Service2.SERVICE_CLOUD_VIDEO.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // All three arguments go to the URL builder, so f can change the page loaded.
        return MiteNorUrls.getCloudVideoUrl(context,
                device, f);
    }


    @Override
    public boolean needMenuItemReload() {
        // Follows needUrlBar, false here, so no reload item.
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
        // True while alwaysFullScreen is false: the page opens full screen, but full screen is not
        // forced.
        return true;
    }

    public boolean noRotate() {
        return false;
    }

    @Override
    public boolean addServerUrlInfo() {
        // True here; CommentFunc returns false for the same question.
        return true;
    }

    @Override
    public boolean needActionBar() {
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
    public boolean needExitToMainButton() { return false;}


    @Override
    public String getWebCategory() {
        return "cloud_video";
    }
}
