/*
 * Remembers the checked-change listener it is given. setCheckedByCode can then detach it, change
 * the state and attach it again, while user toggles are still reported as usual.
 */
package com.teltetix.iezvu.devicelist;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The device list's switch for listing the devices' Wi-Fi networks; the app can turn it back
 * without telling its listener.
 */
public class CustomSwitch extends SwitchCompat {
    private OnCheckedChangeListener listener;

    public CustomSwitch(Context context) {
        super(context);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedByCode(boolean checked) {
        // Detaching first keeps setChecked from calling the listener; attaching it again
        // afterwards restores reporting for user taps.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
