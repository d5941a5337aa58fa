package com.teltetix.iezvu;

import devices.DeviceTypes;

/**
 * The portal's DLNA catalogue for this device: kept where the DLNA app list reads it.
 */
class UpdateCheckCallback implements UrlFetchTask.Callback {
    final IEzVuMainActivity activity;

    UpdateCheckCallback(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFetched(String body) {
        if (body != null && !body.isEmpty()) {
            activity.saveStringPreference(body, DeviceTypes.DEFAULT);
        }
    }
}
