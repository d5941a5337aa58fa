/*
 * Opening it starts EZChannelActivity for a result, with the device as an extra; its saved-use key
 * is the one of SERVICE_EZCHANNEL.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;

import com.teltetix.iezvu.activity.EZChannelActivity;

import app.service.ServiceBitmask;

/**
 * The channels that the device plays.
 */
public class EzChannelFunc extends ActivityFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_EZCHANNEL.getKey();
    }

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return EZChannelActivity.class;
    }
}
