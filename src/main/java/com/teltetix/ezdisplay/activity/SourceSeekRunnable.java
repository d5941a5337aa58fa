/*
 * Handled exactly as a time report; only its type tells a seek's answer apart.
 */
package com.teltetix.ezdisplay.activity;

/**
 * The device went to the time asked for, in seconds: shown as its time.
 */
class SourceSeekRunnable extends SourceProgressRunnable {
    SourceSeekRunnable(MediaStreamingFragment fragment, int currentTime) {
        super(fragment, currentTime);
    }
}
