/*
 * Lets an item find its icon in a theme JSON object. The caller sets a callback, then applyTheme
 * reports either the icon path or an error code through it.
 */
package com.teltetix.iezvu.devicelist.item;

import org.json.JSONObject;

/**
 * An item whose icon can come from the theme's "discovery_icon" list.
 */
public interface DeviceItemHandler {

    interface HandlerCallback {
        /**
         * @param url the icon's path, relative to the device's base URL
         */
        void onSuccess(String url);

        void onError(int error_code);
    }

    /**
     * Set this before applyTheme, which has no one to answer without a callback.
     */
    void setCallback(HandlerCallback callback);

    /**
     * Looks up this item's icon in the theme's icon list and answers through the callback.
     */
    void applyTheme(JSONObject iconTheme);
}
