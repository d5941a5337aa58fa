package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.ThemeFragment;

import app.service.ServiceBitmask;

/**
 * The device's themes.
 */
public class ThemeFunc extends ServiceFunc {
    private String TAG = ThemeFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_THEME.getKey();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * As AirMicFunc does: the fragment is made on first use and attached again later.
     */
    @Override
    public void invokeFunction(Activity activity, int layout, DeviceInfo device, Bundle bundle, String extra) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ThemeFragment fragment = (ThemeFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ThemeFragment();
            fragment.setArguments(bundle);
            transaction.add(layout, fragment, TAG);
        } else {
            transaction.attach(fragment);
        }
        transaction.commit();
    }
}
