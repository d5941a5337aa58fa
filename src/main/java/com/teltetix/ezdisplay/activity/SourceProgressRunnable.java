/*
 * Carries one time report as a Runnable: the time is stored on the fragment, where the ready event
 * later redraws it, and is then shown.
 */
package com.teltetix.ezdisplay.activity;

/**
 * The device's time of the media, in seconds.
 */
class SourceProgressRunnable implements Runnable {
    final MediaStreamingFragment fragment;
    final int currentTime;

    SourceProgressRunnable(MediaStreamingFragment fragment, int currentTime) {
        this.fragment = fragment;
        this.currentTime = currentTime;
    }

    @Override
    public void run() {
        fragment.currentTime = currentTime;
        // The duration is asked of the source on each report while it is still unknown, and kept
        // once it is known.
        if (fragment.mediaSource != null && fragment.hasNoDuration()) {
            fragment.totalDuration = fragment.mediaSource.getDuration();
        }
        fragment.updateProgress(currentTime);
    }
}
