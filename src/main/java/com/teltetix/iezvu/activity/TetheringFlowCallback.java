/*
 * Reacts to a ConnectionChecker result for the activity. On success it shows a progress dialog and
 * starts a wired device search handled by a new TetherDeviceInfoCallback. On failure it either
 * shows TetheringDialog or tries to start tethering, depending on a preference and the activity's
 * skip flag. Devices that cannot tether turn the preference off and close the activity.
 */
package com.teltetix.iezvu.activity;

import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.teltetix.iezvu.helper.ConnectionChecker;

import com.teltetix.ezdisplay.utils.HotspotManager;
import com.teltetix.iezvu.tether.TetheringDialog;

class TetheringFlowCallback implements ConnectionChecker.ConnectionCallback {
    final IEzVuActivity activity;
    final ConnectionChecker checker;

    TetheringFlowCallback(IEzVuActivity activity, ConnectionChecker checker) {
        this.activity = activity;
        this.checker = checker;
    }

    private boolean isTetheringDialogEnabled() {
        // Defaults to false, so while the preference is unset, a failure always shows the dialog
        // instead of starting tethering.
        return PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("com.teltetix.iezvu.support_tethering_dialog", false);
    }

    /**
     * Also used by TetherDeviceInfoCallback on a search timeout; it closes the progress dialog
     * first, and nothing is added once the activity is finishing.
     */
    final void showTetheringFragment() {
        if (!this.activity.isFinishing()) {
            this.activity.dismissProgressDialog();
            TetheringDialog tetheringFragment = new TetheringDialog();
            FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
            ft.add(tetheringFragment, TetheringDialog.class.toString());
            ft.commit();
        }
    }

    private void checkTethering() {
        // The skip flag is cleared here, so it bypasses the tethering attempt for one failure
        // only. No dialog is added if the activity is finishing.
        if (!isTetheringDialogEnabled() || this.activity.skipTetheringCheck) {
            this.activity.skipTetheringCheck = false;
            if (!this.activity.isFinishing()) {
                TetheringDialog tetheringFragment = new TetheringDialog();
                FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
                ft.add(tetheringFragment, TetheringDialog.class.toString());
                ft.commit();
                return;
            }
            return;
        }
        HotspotManager tetheringUtils = new HotspotManager(this.activity);
        if (tetheringUtils.isTetheringSupported()) {
            tetheringUtils.startTethering();
            return;
        }
        // Turning the preference off sends later failures down the dialog branch above.
        Toast.makeText(this.activity, "Device not support tethering", Toast.LENGTH_SHORT).show();
        TetheringDialog.setSupportTetheringDialog(this.activity, false);
        this.activity.finish();
    }

    @Override
    public void onSuccess() {
        this.activity.showProgressDialog();
        // Each success builds a new callback, so every search has its own device and display-check
        // state.
        this.checker.searchWiredDevices(this.activity, new TetherDeviceInfoCallback(this));
    }

    @Override
    public void onFailure() {
        checkTethering();
    }
}
