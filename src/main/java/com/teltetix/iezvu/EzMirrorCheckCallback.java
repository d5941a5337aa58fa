package com.teltetix.iezvu;

/**
 * The portal's mirroring list for this phone: kept where the Miracast page reads it.
 */
class EzMirrorCheckCallback implements UrlFetchTask.Callback {
    final IEzVuMainActivity activity;

    EzMirrorCheckCallback(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFetched(String body) {
        if (body != null && !body.isEmpty()) {
            activity.saveStringPreference(body, MiracastFragment.TAG);
        }
    }
}
