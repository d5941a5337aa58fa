/*
 * A base dialog fragment with a connect button that calls the overridable startTethering and a USB
 * mirror button that notifies the listener. The listener is the host activity, taken in onAttach
 * only if it implements TetheringListener; otherwise every callback is skipped. Subclasses reuse
 * listener and rootView, and cancelling reports onDialogCancelled.
 */
package com.teltetix.iezvu.tether;

import android.app.Activity;
import androidx.fragment.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.utils.HotspotManager;

public class TetheringDialog extends DialogFragment {

    /**
     * The host activity implements these callbacks to learn how the dialog ended.
     */
    public interface TetheringListener {
        void onDialogCancelled();

        void onTetheringStarted();

        void onUsbMirrorRequested();
    }

    /**
     * This stays null unless the attached activity implements TetheringListener.
     */
    protected TetheringListener listener;

    private ImageButton connectButton;
    private ImageButton usbMirrorButton;
    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tethering_dialog, container, false);
        connectButton = (ImageButton) rootView.findViewById(R.id.tether_connect);
        usbMirrorButton = (ImageButton) rootView.findViewById(R.id.usb_mirror_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTethering();
            }
        });
        usbMirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUsbMirrorRequested();
                }
            }
        });
        // Outside touches no longer cancel the dialog, but the back key still cancels it and
        // reaches onCancel.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        wmlp.alpha = 0.8f;
        getDialog().getWindow().setAttributes(wmlp);
        return rootView;
    }
    /**
     * Subclasses override this to change the connect action. Here, if tethering is supported, it
     * starts, the listener is told and the dialog closes. If not, the dialog stays open and a
     * toast is shown, but only when the activity is not finishing.
     */
    protected void startTethering() {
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

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TetheringListener) {
            listener = (TetheringListener)activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onDialogCancelled();
        }
        // The listener is notified before dismiss, while getActivity is still available.
        dismiss();
    }

    /**
     * Stores the flag under a fixed key in the default shared preferences; commit writes it
     * synchronously on the calling thread.
     */
    public static void setSupportTetheringDialog(Context context, boolean b){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("com.teltetix.iezvu.support_tethering_dialog", b);
        editor.commit();
    }
}
