/*
 * Changes only the page address, so every advert subclass opens the same advert URL for the
 * device.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.content.Context;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import account.MiteNorUrls;

/**
 * The maker's advert pages, shown as the advanced page is; each kind of advert is a subclass with
 * its own saved-use key and tag.
 */
public abstract class EZAdFunc extends AdvancedFunc {

    @Override
    public String getUrl(Context context, DeviceInfo device, String f) {
        // Passes null as the third argument, whatever f holds.
        return MiteNorUrls.getAdverUrl(context, device, null);
    }
}
