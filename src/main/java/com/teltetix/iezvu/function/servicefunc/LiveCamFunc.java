/*
 * Shows the phone camera's live view on the device. FragmentFunc receives a new
 * LiveCamViewerFragment, and putArguments stores the target device under the key named for that
 * fragment.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Fragment;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;

import app.service.ServiceBitmask;

/**
 * The phone's camera, shown live on the device.
 */
public class LiveCamFunc extends FragmentFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_CAMERA.getKey();
    }

    @Override
    protected Fragment createFragment() {
        return new LiveCamViewerFragment();
    }

    /**
     * Only the device goes into the bundle; the layout id is not stored.
     */
    @Override
    protected void putArguments(Bundle bundle, int layout, DeviceInfo device) {
        bundle.putParcelable("com.teltetix.LiveCamViewerFragment.device_info", device);
    }
}
