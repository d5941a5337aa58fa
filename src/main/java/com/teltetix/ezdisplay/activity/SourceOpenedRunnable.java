/*
 * Wraps one player event as a Runnable so the fragment's reaction can be queued and run later; it
 * only shows the buffering indicator.
 */
package com.teltetix.ezdisplay.activity;

/**
 * The device was asked to play: the controls wait behind the buffering indicator until it plays.
 */
class SourceOpenedRunnable implements Runnable {
    final MediaStreamingFragment fragment;

    SourceOpenedRunnable(MediaStreamingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showBufferingIndicator();
    }
}
