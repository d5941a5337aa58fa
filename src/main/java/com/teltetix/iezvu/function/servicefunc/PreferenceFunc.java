/*
 * Settings tile: ActivityFunc opens MiteNorPreferenceActivity, the class returned here, and saved
 * use is recorded under the preference key.
 */
package com.teltetix.iezvu.function.servicefunc;

import android.app.Activity;

import com.teltetix.iezvu.activity.MiteNorPreferenceActivity;

import app.service.ServiceBitmask;

/**
 * The app's settings.
 */
public class PreferenceFunc extends ActivityFunc {

    @Override
    protected String getSaveUsedKey() {
        return ServiceBitmask.Service2.SERVICE_PREFERENCE.getKey();
    }

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return MiteNorPreferenceActivity.class;
    }
}
