/*
 * Configures a web-page service that loads the page MiteNorUrls.getCommentUrl builds from the
 * context, the device and f. The constructor registers this instance with the base class for the
 * UI, URL, media and sketch roles. getWebCategory returns the literal "comment". The flags turn on
 * the action bar and the favourite and mirror items. Full screen, the display, the menu item, the
 * exit-to-main button and the sketch menu are turned off, and addServerUrlInfo is false.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.DisplaySettings;
import app.plugin.WebCategoryInterface;
import app.plugin.WebMediaInterface;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;

import account.MiteNorUrls;

import app.service.ServiceBitmask;

public class CommentFunc extends WebBaseFunc implements DisplaySettings, WebUrlInterface, WebMediaInterface, WebCategoryInterface, SketchFragment.SketchStateListener {
    private static final String TAG = CommentFunc.class.toString();

    public CommentFunc() {
        super();
        setWebUiInterface(this);
        setWebUrlInterface(this);
        setWebMediaInterface(this);
        // Registers this object as the sketch callback; its sketch methods below do nothing.
        setSketchDelete(this);
    }

    @Override
    protected String getSaveUsedKey() {
        return  ServiceBitmask.Service2.SERVICE_COMMENT.getKey();
    }
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // Context, device and f are all forwarded to the URL builder.
        return MiteNorUrls.getCommentUrl(context, device,  f);
    }

    @Override
    public boolean needMenuItemReload() {
        // Mirrors needUrlBar, which is false, so no reload item.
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
    public boolean addServerUrlInfo() {
        // False, so this service does not ask for server URL details; CloudVideoFunc asks for
        // them.
        return false;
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
    public boolean wantsSketchMenu() {
        return false;
    }

    @Override
    public void onSketchEnabled(SketchView mSketchView) {

    }

    @Override
    public void onSketchDisabled() {

    }

    @Override
    public String getWebCategory() {
        // The category this service reports when asked for its web category.
        return "comment";
    }
}
