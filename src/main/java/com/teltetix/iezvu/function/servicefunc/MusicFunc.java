package com.teltetix.iezvu.function.servicefunc;

import android.app.Fragment;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.music.FullPageMediaPlayerFragment;

import app.service.ServiceBitmask;

/**
 * The phone's music, played on the device.
 */
public class MusicFunc extends FragmentFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_MUSIC.getKey();
    }

    @Override
    protected Fragment createFragment() {
        return new FullPageMediaPlayerFragment();
    }

    @Override
    protected void putArguments(Bundle bundle, int layout, DeviceInfo device) {
        bundle.putParcelable("musicmediaplayer.device_info", device);
    }
}
