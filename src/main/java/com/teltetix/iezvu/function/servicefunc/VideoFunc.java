/*
 * Video tile: ActivityFunc opens VideoSelectActivity, the class returned here, and saved use is
 * recorded under the video service key.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;

import com.teltetix.iezvu.video.VideoSelectActivity;

import app.service.ServiceBitmask;

/**
 * The phone's videos, played on the device.
 */
public class VideoFunc extends ActivityFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_VIDEO.getKey();
    }

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return VideoSelectActivity.class;
    }
}
