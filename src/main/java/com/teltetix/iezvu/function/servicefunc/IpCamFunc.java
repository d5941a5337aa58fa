/*
 * Opens the IP camera list inside the given container of a FragmentActivity and reports the IP
 * camera service key for saved use. invokeFunction adds one IpCamListFragment under this class's
 * tag, and adds nothing while a fragment with that tag is already attached.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ipcam.IpCamListFragment;
import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import app.service.ServiceBitmask;

/**
 * The network cameras found around the phone, shown on the device; the hub is a FragmentActivity.
 */
public class IpCamFunc extends ServiceFunc {
    /**
     * Class.toString gives "class " followed by the full class name, so the tag belongs to this
     * class alone.
     */
    private static final String TAG = IpCamFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_IPCAM.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * The activity must be a FragmentActivity, or the cast throws ClassCastException. The caller's
     * bundle becomes the fragment's arguments as it is.
     */
    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Looking up the tag first keeps a repeated call from stacking a second list on top of the
        // first.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            IpCamListFragment fragment = new IpCamListFragment();
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(layout, fragment, TAG).commit();
        }
    }
}
