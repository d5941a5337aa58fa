/*
 * Split screen tile: ActivityFunc opens SplitScreenActivity, the class returned here, and saved
 * use is recorded under the split screen key.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;

import com.teltetix.iezvu.activity.SplitScreenActivity;

import app.service.ServiceBitmask;

/**
 * The device's screen split between several phones.
 */
public class SplitScreenFunc extends ActivityFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_SPLIT_SCREEN.getKey();
    }

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return SplitScreenActivity.class;
    }
}
