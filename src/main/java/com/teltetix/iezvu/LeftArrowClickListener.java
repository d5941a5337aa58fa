/*
 * Moves the pager to the page left of the current one when the left arrow is tapped.
 */
package com.teltetix.iezvu;

import android.view.View;

class LeftArrowClickListener implements View.OnClickListener {
    final IEzVuMainActivity activity;

    LeftArrowClickListener(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // On the first page this asks for item -1; ViewPager clamps that to 0, so the pager stays
        // where it is.
        activity.pager.setCurrentItem(activity.pager.getCurrentItem() - 1);
    }
}
