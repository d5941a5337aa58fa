/*
 * Music tile: ActivityFunc opens the activity class returned here, MusicActivity, and saved use is
 * recorded under the music service key.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;

import com.teltetix.iezvu.music.MusicActivity;

import app.service.ServiceBitmask;

/**
 * The phone's music, played on the device.
 */
public class MusicFunc extends ActivityFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_MUSIC.getKey();
    }

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return MusicActivity.class;
    }
}
