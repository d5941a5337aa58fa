/*
 * Opens the page for one function in the tab screen, chosen by the tab name given when the
 * listener was built. Each dashboard button gets its own listener.
 */
package com.teltetix.iezvu;

import android.view.View;

/**
 * A dashboard button: opens the connected projector's page of its function in the tab screen.
 */
class DashboardItemClickListener implements View.OnClickListener {
    final EzDisplayDashboardFragment fragment;
    final String tabName;

    DashboardItemClickListener(EzDisplayDashboardFragment fragment, String tabName) {
        this.fragment = fragment;
        this.tabName = tabName;
    }

    /**
     * The fragment's activity is cast to IEzVuMainActivity, so this listener only works while the
     * fragment is attached to that activity.
     */
    @Override
    public void onClick(View v) {
        ((IEzVuMainActivity) fragment.getActivity()).openProjectorPage(tabName);
    }
}
