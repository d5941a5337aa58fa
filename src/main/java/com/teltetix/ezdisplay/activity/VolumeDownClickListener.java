/*
 * Asks the fragment's player to change the volume by -1, and ignores taps while there is no
 * player.
 */
package com.teltetix.ezdisplay.activity;

import android.view.View;

/**
 * Turns the device's volume down a step.
 */
class VolumeDownClickListener implements View.OnClickListener {
    final MediaStreamingFragment fragment;

    VolumeDownClickListener(MediaStreamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.player != null) {
            fragment.player.changeVolume(-1);
        }
    }
}
