/*
 * Click handler that moves the activity's pager one page forward from whatever item it shows when
 * the click arrives.
 */
package com.teltetix.iezvu;

import android.view.View;

class RightArrowClickListener implements View.OnClickListener {
    final IEzVuMainActivity activity;

    RightArrowClickListener(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pager.setCurrentItem(activity.pager.getCurrentItem() + 1);
    }
}
