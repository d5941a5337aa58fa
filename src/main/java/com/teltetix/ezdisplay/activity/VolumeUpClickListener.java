/*
 * Asks the fragment's player to change the volume by +1; taps before there is a player do nothing.
 */
package com.teltetix.ezdisplay.activity;

import android.view.View;

/**
 * Turns the device's volume up a step.
 */
class VolumeUpClickListener implements View.OnClickListener {
    final MediaStreamingFragment fragment;

    VolumeUpClickListener(MediaStreamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.player != null) {
            fragment.player.changeVolume(1);
        }
    }
}
