/*
 * Base for the web service categories. It registers itself with WebBaseFunc as both URL source and
 * category source, so each subclass only names its saved-use key. The page is the service's
 * general web address, and the category sent with it is that same key.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import app.plugin.WebCategoryInterface;
import app.plugin.WebUrlInterface;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

/**
 * A category of the maker's web service, as WebFunc shows it: the service's page with the
 * category named by the subclass's saved-use key; its tag is its class.
 */
public abstract class WebCategoryFunc extends WebBaseFunc implements WebUrlInterface, WebCategoryInterface {

    public WebCategoryFunc() {
        super();
        setWebUrlInterface(this);
        // The setter name is used as it stands.
        setWebCatogeryInterface(this);
    }

    /**
     * getClass gives the runtime subclass, so each category gets its own tag, such as "class
     * com.teltetix.iezvu.function.servicefunc.RadioFunc".
     */
    @Override
    protected String getTag() {
        return getClass().toString();
    }

    @Override
    public String getUrl(Context context, DeviceInfo deviceInfo, String sessionId) {
        return MiteNorUrls.getWebUrl(context, deviceInfo, sessionId);
    }

    /**
     * For RadioFunc this is the SERVICE_RADIO key, the same string that saved use is recorded
     * under.
     */
    @Override
    public String getWebCategory() {
        return getSaveUsedKey();
    }
}
