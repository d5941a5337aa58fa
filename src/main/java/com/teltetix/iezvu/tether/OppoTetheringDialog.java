/*
 * Changes what the connect button does: the base dialog is dismissed, then the guide dialog is
 * shown until its skip flag is saved. After that, tethering starts directly, using the same
 * support check, listener call and toast as the base class.
 */
package com.teltetix.iezvu.tether;

import android.widget.Toast;

import com.teltetix.ezdisplay.utils.HotspotManager;

public class OppoTetheringDialog extends TetheringDialog {
    @Override
    protected void startTethering() {
        dismissAndStartTethering();
    }
    private void dismissAndStartTethering() {
        dismiss();
        OppoAutoStartGuideDialog dialog = new OppoAutoStartGuideDialog();
        // This literal must match the guide dialog's KEY_BUNDLE, or the saved skip flag is never
        // found.
        if (OppoAutoStartGuideDialog.shouldShowGuide(getActivity(), "com.oppo.NOT_SHOW_AGAIN_BUNDLE_KEY")) {
            // The fragment tag is the class's toString text, such as "class
            // com.teltetix.iezvu.tether.OppoAutoStartGuideDialog".
            dialog.show(getFragmentManager(), dialog.getClass().toString());
        } else {
            HotspotManager hotspotManager = new HotspotManager(getActivity());
            if (hotspotManager.isTetheringSupported()) {
                hotspotManager.startTethering();
                if (listener != null) {
                    listener.onTetheringStarted();
                }
                dismiss();
            } else {
                if (!getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), "Device not support tethering", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
