/*
 * Forwards the pull-to-refresh gesture on the device list straight to the fragment's refresh; it
 * keeps no state of its own.
 */
package com.teltetix.ezdisplay.activity;

import com.markupartist.android.widget.PullToRefreshListView;

/**
 * The list pulled down: the search starts over.
 */
class RefreshListener implements PullToRefreshListView.OnRefreshListener {
    final MainListFragment fragment;

    RefreshListener(MainListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.refresh();
    }
}
