/*
 * Puts the subclass's fragment into the container whose id is passed as layout, using the platform
 * fragment manager. Each call looks the fragment up by tag, so one instance is reused rather than
 * a new one being made.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;

/**
 * A function that shows its screen as a fragment in the hub, as AirMicFunc does: the fragment is
 * made on first use, with the arguments that the subclass adds, and attached again later. Its tag
 * is its class.
 */
public abstract class FragmentFunc extends ServiceFunc {

    protected abstract Fragment createFragment();

    /**
     * What the subclass's screen reads from its arguments; none by default.
     */
    protected void putArguments(Bundle bundle, int layout, DeviceInfo device) {
    }

    @Override
    protected String getTag() {
        return getClass().toString();
    }

    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Arguments go into the caller's bundle on every call, but only a newly made fragment
        // receives that bundle; a fragment that already exists keeps the arguments it was created
        // with.
        putArguments(bundle, layout, device);
        Fragment fragment = fragmentManager.findFragmentByTag(getTag());
        if (fragment == null) {
            fragment = createFragment();
            fragment.setArguments(bundle);
            transaction.add(layout, fragment, getTag());
        } else {
            // attach only shows again a fragment that was detached; a fragment that is found still
            // attached stays as it is.
            transaction.attach(fragment);
        }
        // commit does not apply the change at once; the fragment is in place after the manager
        // runs its pending transactions, not when this method returns.
        transaction.commit();
    }
}
