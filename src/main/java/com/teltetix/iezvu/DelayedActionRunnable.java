/*
 * A Runnable that shows the activity's progress indicator, for posting with a delay during a
 * search.
 */
package com.teltetix.iezvu;

/**
 * The search goes on past a moment: the progress shows.
 */
class DelayedActionRunnable implements Runnable {
    final IEzVuMainActivity activity;

    DelayedActionRunnable(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // It only shows the progress; hiding it again is left to the activity.
        activity.showProgress();
    }
}
