package com.teltetix.ezdisplay.activity;

/**
 * The device went to the time asked for, in seconds.
 */
class SourceSeekRunnable implements Runnable {
    final MediaStreamingFragment fragment;
    final int currentTime;

    SourceSeekRunnable(MediaStreamingFragment fragment, int currentTime) {
        this.fragment = fragment;
        this.currentTime = currentTime;
    }

    @Override
    public void run() {
        fragment.currentTime = currentTime;
        if (fragment.mediaSource != null && fragment.hasNoDuration()) {
            fragment.totalDuration = fragment.mediaSource.getDuration();
        }
        fragment.updateProgress(currentTime);
    }
}
