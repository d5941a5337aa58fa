/*
 * A Runnable that acts on the list fragment's pull-to-refresh list view when it is run.
 */
package com.teltetix.ezdisplay.activity;

/**
 * The search's first seconds are over: the list stops showing that it refreshes.
 */
class RefreshTimeoutTask implements Runnable {
    final MainListFragment fragment;

    RefreshTimeoutTask(MainListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The task can run after the fragment's list view is gone, so it does nothing when the
        // field is null.
        if (fragment.refreshList != null) {
            fragment.refreshList.c();
        }
    }
}
