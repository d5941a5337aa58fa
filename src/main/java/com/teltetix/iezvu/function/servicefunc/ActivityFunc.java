/*
 * Opens the subclass's activity for a result, with the device put in the intent. The layout,
 * bundle and extra arguments are ignored. The tag is the runtime class's toString, so each
 * subclass gets a tag of its own.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * A function that is a screen of its own; the device goes with it. Its tag is its class.
 */
public abstract class ActivityFunc extends ServiceFunc {

    protected abstract Class<? extends Activity> getActivityClass();

    @Override
    protected String getTag() {
        return getClass().toString();
    }

    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        Intent intent = new Intent(activity, getActivityClass());
        // The opened activity must read the device back under this same key.
        intent.putExtra("device_info", device);
        // The result returns to the calling activity's onActivityResult with
        // ACTIVITY_REQUEST_CODE.
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }
}
