/*
 * Reacts to the DLNA switch. Every change shows or hides the help button. A change made by the
 * user also sends the matching request to the session. Before setting the switch from the device's
 * state, refreshToggle is expected to set the fragment's updatingToggle flag, which stops that
 * change from being sent back to the device.
 */
package com.teltetix.iezvu;

import android.view.View;
import android.widget.CompoundButton;

/**
 * The user's DLNA switch: asks the device to run DLNA, or to go back to casting; the help button
 * shows while DLNA is on. A change that refreshToggle makes from the device's state asks nothing.
 */
class DlnaToggleListener implements CompoundButton.OnCheckedChangeListener {
    final DlnaFragment fragment;
    final View helpButton;

    DlnaToggleListener(DlnaFragment fragment, View helpButton) {
        this.fragment = fragment;
        this.helpButton = helpButton;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // This runs before the updatingToggle check, so the help button follows the switch whether
        // the user or refreshToggle set it.
        helpButton.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        // While updatingToggle is set the change is treated as coming from the device, so nothing
        // is sent to it.
        if (fragment.updatingToggle) {
            return;
        }
        IEzVuMainActivity activity = (IEzVuMainActivity) fragment.getActivity();
        // With no activity or no session the switch still moves, but the device is not told.
        if (activity != null && activity.getSession() != null) {
            if (isChecked) {
                activity.getSession().selectDlna();
            } else {
                activity.getSession().selectMiteNor();
            }
        }
    }
}
