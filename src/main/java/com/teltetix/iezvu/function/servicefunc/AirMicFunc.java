/*
 * Shows an AirMicFragment in the container the caller names. If a fragment is already registered
 * under this class's tag, that fragment is attached again and no new instance is built. The device
 * travels to a new fragment inside the caller's bundle.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.AirMicFragment;

import app.service.ServiceBitmask;

public class AirMicFunc extends ServiceFunc {
    private String TAG = AirMicFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_AIRMIC.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        AirMicFragment airMicFragment;
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The caller's bundle is changed in place; it only reaches a newly built fragment, so a
        // reattached fragment keeps the arguments it had before.
        bundle.putParcelable("com.teltetix.AirMicFragment.device_info", device);
        // Looking the fragment up by TAG makes repeated calls reuse one instance instead of
        // stacking copies in the container.
        airMicFragment =
                (AirMicFragment) fragmentManager.findFragmentByTag(TAG);
        if (airMicFragment == null) {
            airMicFragment = new AirMicFragment();
            airMicFragment.setArguments(bundle);
            // Adds the fragment to the container whose view id is layout, under TAG, so the next
            // lookup finds it.
            transaction.add(layout, airMicFragment, TAG);
        } else {
            transaction.attach(airMicFragment);
        }
        // commit schedules the transaction; it is not applied before this method returns.
        transaction.commit();
    }
}
