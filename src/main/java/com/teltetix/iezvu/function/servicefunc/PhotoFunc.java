/*
 * Photo tile: FragmentFunc shows a new GalleryFragment, and putArguments gives it the target
 * device and the id of the container it is placed in.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Fragment;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.GalleryFragment;

import app.service.ServiceBitmask;

/**
 * The phone's photos, shown on the device from the gallery.
 */
public class PhotoFunc extends FragmentFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_PHOTO.getKey();
    }

    @Override
    protected Fragment createFragment() {
        return new GalleryFragment();
    }

    @Override
    protected void putArguments(Bundle bundle, int layout, DeviceInfo device) {
        // Both values go into the bundle that putArguments receives: the device as a Parcelable
        // and the layout id as an int.
        bundle.putParcelable("device_info", device);
        bundle.putInt("photo_pager_bundle_key", layout);
    }
}
