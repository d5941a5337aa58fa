/*
 * Builds a debug preference screen for a URL setting from an XML preference resource. The URL's
 * stored text is shown as its summary, and changing it to a new value triggers a version check for
 * the connected device. Two more entries run that check on demand or clear the URL.
 */
package com.teltetix.iezvu.activity;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;

import account.SchemaUpdateUtils;

import app.devicecontrol.ControllerFactory;
import app.devicecontrol.DeviceController;

import device.DeviceManager;

public class AiurDebugOptionActivityFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPreferences();
    }

    /**
     * Uses the device the DeviceManager currently holds, builds a controller for it, and passes
     * the controller's type parameter to the version check.
     */
    private void syncAiurDebugDevice() {
        DeviceInfo di = DeviceManager.getInstance().getDeviceInfo();
        DeviceController controller = ControllerFactory.create(getActivity(), di);
        SchemaUpdateUtils.checkAiurVersion(getActivity(), di, controller.getTypeParam(di));
    }

    private void setupPreferences() {
        addPreferencesFromResource(R.layout.layout_aiur_debug_option_preference);


        // The key must match an EditTextPreference in the preference resource.
        final EditTextPreference editTextPreference = (EditTextPreference)getPreferenceScreen().findPreference("preference_debug_aiur_url");

        editTextPreference.setSummary(editTextPreference.getText());
        editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueString = newValue.toString();
                // The new value is compared with the shown summary, not the stored text, so
                // entering the same URL again skips the sync; returning true lets the new value be
                // saved.
                if (!newValueString.equals(preference.getSummary())) {
                    preference.setSummary(newValueString);
                    syncAiurDebugDevice();

                }
                return true;
            }
        });

        getPreferenceScreen().findPreference("preference_sync_debug_aiur").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                syncAiurDebugDevice();
                return true;
            }
        });

        getPreferenceScreen().findPreference("preference_clear_debug_aiur").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears both the stored text and the summary without running the sync.
                editTextPreference.setText("");
                editTextPreference.setSummary("");
                return true;
            }
        });
    }
}
