/*
 * Marks the fragment as started and lays the controls out again from the source's duration and the
 * last stored time.
 */
package com.teltetix.ezdisplay.activity;

import com.teltetix.ezdisplay.R;

/**
 * The device plays: the controls come back, with the duration that it reported and the pause
 * button.
 */
class SourceReadyRunnable implements Runnable {
    final MediaStreamingFragment fragment;

    SourceReadyRunnable(MediaStreamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.started = true;
        fragment.hideBufferingIndicator();
        // The view and source fields may be null by the time this runs, so each use is guarded.
        if (fragment.mediaSource != null) {
            fragment.totalDuration = fragment.mediaSource.getDuration();
        }
        if (fragment.playPauseButton != null) {
            fragment.playPauseButton.setImageResource(R.drawable.ic_video_pause);
        }
        // Redraws the last reported time so the bar matches the duration just read.
        fragment.updateProgress(fragment.currentTime);
    }
}
