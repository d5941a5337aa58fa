/*
 * Resets the streaming screen's playback state and reports the abort, working on the fragment's
 * fields directly.
 */
package com.teltetix.ezdisplay.activity;

/**
 * The session to the device broke: playback is over, and the user is told that streaming was
 * aborted.
 */
class ErrorRunnable implements Runnable {
    /**
     * showError's "streaming aborted".
     */
    private static final int REASON_ABORTED = 6;

    final MediaStreamingFragment fragment;
    final Exception exception;

    ErrorRunnable(MediaStreamingFragment fragment, Exception exception) {
        this.fragment = fragment;
        this.exception = exception;
    }

    @Override
    public void run() {
        fragment.mediaUrl = null;
        fragment.hideBufferingIndicator();
        // The fragment may already be detached when this runs, so the URL and indicator are
        // cleared regardless and only the error dialog is skipped.
        if (fragment.isAdded()) {
            fragment.showError(REASON_ABORTED);
        }
    }
}
