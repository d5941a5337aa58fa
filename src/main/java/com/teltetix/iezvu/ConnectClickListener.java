/*
 * Sends the user to the system's Wi-Fi settings screen, so they can join the device's network from
 * there.
 */
package com.teltetix.iezvu;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * The warning's button: the system's Wi-Fi settings, to join the device's network.
 */
class ConnectClickListener implements View.OnClickListener {
    final IEzVuMainActivity activity;

    ConnectClickListener(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The settings open as a new activity over this one, so Back returns to the app.
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
