/*
 * Relays seek bar drags to MediaPlayerWindow: user moves update the labels and are stored in
 * progress, seeking blocks player time updates during the drag, and releasing the thumb starts a
 * SeekTask thread when media is playable.
 */
package com.teltetix.ezdisplay.service;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    int progress;
    final MediaPlayerWindow window;

    SeekBarListener(MediaPlayerWindow window) {
        this.window = window;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            this.progress = progress;
            window.updateProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        window.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        window.seeking = false;
        // Without playable media the drag only moves the thumb.
        if (!window.hasPlayableMedia()) return;
        new Thread(new SeekTask(this)).start();
    }
}
