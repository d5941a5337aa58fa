package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.plugin.ServiceFunc;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;

import app.service.ServiceBitmask;

/**
 * The phone's camera, shown live on the device.
 */
public class LiveCamFunc extends ServiceFunc {
    private String TAG = LiveCamFunc.class.toString();

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_CAMERA.getKey();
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
        bundle.putParcelable("com.teltetix.LiveCamViewerFragment.device_info", device);
        LiveCamViewerFragment fragment = (LiveCamViewerFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new LiveCamViewerFragment();
            fragment.setArguments(bundle);
            transaction.add(layout, fragment, TAG);
        } else {
            transaction.attach(fragment);
        }
        transaction.commit();
    }
}
