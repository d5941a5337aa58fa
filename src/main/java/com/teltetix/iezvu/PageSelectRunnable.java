/*
 * Posted task that hands its activity and page position, both fixed at construction, to the
 * activity's static page-action dispatch when it runs.
 */
package com.teltetix.iezvu;

/**
 * A page that stayed selected: the device is asked for its service.
 */
class PageSelectRunnable implements Runnable {
    final IEzVuMainActivity activity;
    final int position;

    PageSelectRunnable(IEzVuMainActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        IEzVuMainActivity.dispatchPageAction(activity, position);
    }
}
