/*
 * A broadcast receiver tied to the device list fragment, whose refresh it calls.
 */
package com.teltetix.ezdisplay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The phone's Wi-Fi changed: the device list searches again.
 */
class WifiStateReceiver extends BroadcastReceiver {
    final MainListFragment fragment;

    WifiStateReceiver(MainListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed on registration is ignored, as is any broadcast while the
        // fragment is not resumed, so only a change seen on screen starts a search.
        if (!isInitialStickyBroadcast() && fragment.isResumed()) {
            fragment.refresh();
        }
    }
}
