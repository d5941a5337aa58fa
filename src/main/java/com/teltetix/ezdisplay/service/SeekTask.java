/*
 * Runs off the UI thread after a drag ends, sending the bucketed position to analytics and then
 * asking the bound media service to seek to the stored progress.
 */
package com.teltetix.ezdisplay.service;

import analytics.GaTracker;

class SeekTask implements Runnable {
    final SeekBarListener listener;

    SeekTask(SeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        GaTracker.sendEvent("media", "seek", MediaPlayerWindow.formatDurationHint(listener.progress));

        if (listener.window.mediaService != null) {
            listener.window.mediaService.seekTo(listener.progress);
        }
    }
}
