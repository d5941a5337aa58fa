/*
 * Delayed task for the device search: when it fires, it drops the activity's hold on itself, hides
 * the progress and shows the warning.
 */
package com.teltetix.iezvu;

/**
 * No device was taken within the search's first seconds: the warning, with its way to the
 * device's network, shows.
 */
class SearchTimeoutRunnable implements Runnable {
    final IEzVuMainActivity activity;

    SearchTimeoutRunnable(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Cleared first, so the activity's field no longer points at a timeout that has already
        // fired.
        activity.searchTimeoutRunnable = null;
        activity.hideProgress();
        activity.showWarning();
    }
}
