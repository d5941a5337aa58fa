/*
 * Fetch callback that stores a non-empty response body as a string preference under the default
 * device type; failures and empty bodies leave the stored value unchanged.
 */
package com.teltetix.iezvu;

import device.HttpRequestTask;
import devices.DeviceTypes;

/**
 * The portal's DLNA catalogue for this device: kept where the DLNA app list reads it.
 */
class UpdateCheckCallback implements HttpRequestTask.FetchCallback {
    final IEzVuMainActivity activity;

    UpdateCheckCallback(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String body) {
        if (!body.isEmpty()) {
            activity.saveStringPreference(body, DeviceTypes.DEFAULT);
        }
    }

    @Override
    public void onFailure() {
    }
}
