/*
 * Broadcast receiver that restarts the activity's device search when a change arrives while the
 * activity has no session.
 */
package com.teltetix.iezvu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The phone's Wi-Fi changed: without a device, the search starts again on the new network.
 */
class WifiStateReceiver extends BroadcastReceiver {
    final IEzVuMainActivity activity;

    WifiStateReceiver(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered at registration is skipped, so registering alone does not
        // restart a search that is already running.
        if (!isInitialStickyBroadcast() && activity.getSession() == null) {
            activity.restartSearch();
        }
    }
}
