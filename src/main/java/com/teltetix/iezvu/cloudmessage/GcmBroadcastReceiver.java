/*
 * Points the incoming push intent at GcmIntentService and starts that service while holding a wake
 * lock, so the device stays awake until the service releases it.
 */
package com.teltetix.iezvu.cloudmessage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Takes a push message from Google's push service and hands it to GcmIntentService, holding a
 * wake lock until the service has shown it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
        // Reports the broadcast as handled to its sender.
        setResultCode(Activity.RESULT_OK);
    }
}
