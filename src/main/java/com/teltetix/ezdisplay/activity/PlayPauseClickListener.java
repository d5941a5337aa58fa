/*
 * One button drives the fragment's player: the player's state decides the action, and the icon is
 * switched to show what the next tap will do.
 */
package com.teltetix.ezdisplay.activity;

import android.view.View;

import com.teltetix.ezdisplay.R;
import com.teltetix.projector.PlayerState;

/**
 * Pauses the device's playing, resumes it, or plays the media again once it has stopped.
 */
class PlayPauseClickListener implements View.OnClickListener {
    final MediaStreamingFragment fragment;

    PlayPauseClickListener(MediaStreamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Taps before the fragment has a player are ignored.
        if (fragment.player == null) {
            return;
        }
        PlayerState state = fragment.player.getState();
        if (state == PlayerState.PLAYING) {
            fragment.player.pause();
            fragment.playPauseButton.setImageResource(R.drawable.ic_video_play);
        } else if (state == PlayerState.PAUSED) {
            fragment.player.resume();
            fragment.playPauseButton.setImageResource(R.drawable.ic_video_pause);
        } else {
            // Any state other than playing or paused starts the media over.
            fragment.reloadMedia();
        }
    }
}
