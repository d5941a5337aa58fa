/*
 * Turns system volume changes into volume steps on the connected device through DeviceManager,
 * comparing the new and previous stream volume carried in the broadcast.
 */
package com.teltetix.ezdisplay.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.util.LogUtil;

import device.DeviceManager;

public class MediaControlReceiver extends BroadcastReceiver {
    private static final String TAG = "MediaControlReceiver";
    public static String volumeChangedAction = "android.media.VOLUME_CHANGED_ACTION";
    public MediaControlReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logVerbose(TAG, "onReceive = "+intent.getAction());
        if(volumeChangedAction.equals(intent.getAction())) {
                AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                // The maximum is taken from the stream that changed.
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_SYSTEM);
                int max = am.getStreamMaxVolume(streamType);
                // Missing extras read as 0.
                int nowVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                int lastVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                DeviceManager dm = DeviceManager.getInstance();
            LogUtil.logVerbose(TAG, "oldVolume = "+lastVolume);
            LogUtil.logVerbose(TAG, "newVolume = "+nowVolume);
                // Reaching the maximum counts as up even with no change, so pressing up at the top
                // still steps the device: with max 15, previous 15 and new 15 this branch runs.
                if (nowVolume > lastVolume || nowVolume == max) { // up
                    LogUtil.logVerbose(TAG, "Increase volume");
                    // No step is sent while no ApiManager is available.
                    if(dm.getApiManager() != null) {
                        dm.increaseVolume();
                    }
                } else if(nowVolume < lastVolume || nowVolume == 0) { // down
                    LogUtil.logVerbose(TAG, "Decrease volume");
                    if(dm.getApiManager() != null) {
                        dm.decreaseVolume();
                    }
                }
            }
    }
}
