/*
 * Stores the mirroring list that the portal returned for this phone. MiracastFragment later reads
 * it back from the TAG preferences.
 */
package com.teltetix.iezvu;

import device.HttpRequestTask;

/**
 * The portal's mirroring list for this phone: kept where the Miracast page reads it.
 */
class EzMirrorCheckCallback implements HttpRequestTask.FetchCallback {
    final IEzVuMainActivity activity;

    EzMirrorCheckCallback(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(String body) {
        // An empty body is skipped, so a list saved earlier stays in place.
        if (!body.isEmpty()) {
            activity.saveStringPreference(body, MiracastFragment.TAG);
        }
    }

    /**
     * A failure also keeps whatever list was stored before.
     */
    @Override
    public void onFailure() {
    }
}
