/*
 * Screen mirroring entry: FragmentFunc shows a MiracastFragment, and the service's saved-use
 * record goes under the mirroring key.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Fragment;

import com.teltetix.iezvu.MiracastFragment;

import app.service.ServiceBitmask;

/**
 * Mirroring the phone's screen to the device through the system's screen cast.
 */
public class MiracastFunc extends FragmentFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_EZMIRROR.getKey();
    }

    /**
     * Returns a new fragment on every call.
     */
    @Override
    protected Fragment createFragment() {
        return new MiracastFragment();
    }
}
