package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.GalleryFragment;

import app.service.ServiceBitmask;

/**
 * The phone's photos, shown on the device from the gallery.
 */
public class PhotoFunc extends ServiceFunc {
    private String TAG = PhotoFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_PHOTO.getKey();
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
        bundle.putParcelable("device_info", device);
        bundle.putInt("photo_pager_bundle_key", layout);
        GalleryFragment fragment = (GalleryFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new GalleryFragment();
            fragment.setArguments(bundle);
            transaction.add(layout, fragment, TAG);
        } else {
            transaction.attach(fragment);
        }
        transaction.commit();
    }
}
