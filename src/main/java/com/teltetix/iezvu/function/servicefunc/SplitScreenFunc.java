package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.activity.SplitScreenActivity;

import app.service.ServiceBitmask;

/**
 * The device's screen split between several phones. It is a screen of its own; the device goes with it.
 */
public class SplitScreenFunc extends ServiceFunc {
    private static final String TAG = SplitScreenFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_SPLIT_SCREEN.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        Intent intent = new Intent(activity, SplitScreenActivity.class);
        intent.putExtra("device_info", device);
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
    }
}
