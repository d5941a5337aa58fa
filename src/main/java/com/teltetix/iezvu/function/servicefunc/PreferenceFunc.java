package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.activity.MiteNorPreferenceActivity;

import app.service.ServiceBitmask;

/**
 * The app's settings. It is a screen of its own; the device goes with it.
 */
public class PreferenceFunc extends ServiceFunc {
    private static final String TAG = PreferenceFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_PREFERENCE.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        Intent intent = new Intent(activity, MiteNorPreferenceActivity.class);
        intent.putExtra("device_info", device);
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }
}
