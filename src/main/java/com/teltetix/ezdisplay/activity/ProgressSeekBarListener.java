/*
 * Connects the fragment's seek bar to its player: only the user's drags move the time display, and
 * a seek is sent once, when the thumb is released.
 */
package com.teltetix.ezdisplay.activity;

import android.widget.SeekBar;

/**
 * Dragging the bar shows the time under the thumb; letting go asks the device to go there.
 */
class ProgressSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MediaStreamingFragment fragment;

    ProgressSeekBarListener(MediaStreamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes that the code makes to the bar arrive with fromUser false and are skipped.
        if (fromUser) {
            fragment.updateProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (fragment.player != null && !fragment.hasNoDuration()) {
            fragment.player.seekTo(seekBar.getProgress());
        }
    }
}
