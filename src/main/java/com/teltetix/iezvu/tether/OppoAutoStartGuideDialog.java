/*
 * A dialog that sends the user to a system settings screen before starting hotspot tethering. Its
 * button launches an activity for the startup-list action; the result comes back through
 * onPermissionResult, which the host activity calls because onAttach registers this fragment with
 * a ResultListenerOwner and onDetach removes it. A non-OK result chains to a second screen, and
 * both paths end in startTetheringIfSupported. If the checkbox is ticked when the fragment is
 * destroyed, a flag is saved so shouldShowGuide returns false afterwards.
 */
package com.teltetix.iezvu.tether;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.utils.HotspotManager;
import com.teltetix.iezvu.ActivityResultListener;
import com.teltetix.iezvu.ResultListenerOwner;

public class OppoAutoStartGuideDialog extends TetheringDialog implements ActivityResultListener {

    private CheckBox autoStartCheckBox;

    /**
     * These request codes tell onPermissionResult which of the two launched screens produced a
     * result.
     */
    public final int startupRequestCode = 2351;
    public final int permissionRequestCode = 2352;

    private final String startupAppListAction = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
    private final String permissionTopAction = "com.oppo.safe.permission.PermissionTopActivity";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.oppo_tethering_dialog, container, false);
        ((Button) rootView.findViewById(R.id.oppo_tether_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(startupAppListAction);
                try {
                    // The activity, not the fragment, starts the screen, so the result goes to the
                    // activity and must be forwarded through ActivityResultListener. If nothing
                    // handles the action, the exception is caught and the dialog simply stays
                    // open.
                    getActivity().startActivityForResult(intent, startupRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        autoStartCheckBox = (CheckBox) rootView.findViewById(R.id.oppo_tether_checkbox);
        getDialog().setCanceledOnTouchOutside(false);
        // Title removal is requested before the fragment's view is set into the dialog window,
        // because window features can only be requested before content is set.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
        // An alpha of 0.8 makes the whole dialog window 80% opaque.
        wmlp.alpha = 0.8f;
        getDialog().getWindow().setAttributes(wmlp);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a ResultListenerOwner host gets this registration; without it no result arrives and
        // the guide never starts tethering.
        if (activity instanceof ResultListenerOwner) {
            ((ResultListenerOwner) activity).addResultListener(this);
        }
    }

    @Override
    public void onDetach() {
        // getActivity can already be null here, so it is checked before the cast.
        if (getActivity() != null && getActivity() instanceof ResultListenerOwner) {
            ((ResultListenerOwner) getActivity()).removeResultListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onPermissionResult(int requestCode, int resultCode, Intent data) {
        // Example: RESULT_OK from the startup screen starts tethering at once, while any other
        // code, such as RESULT_CANCELED after pressing back, opens the second screen. Whatever
        // that second screen returns, tethering is then attempted.
        if (requestCode == startupRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                startTetheringIfSupported();
            } else {
                Intent intent = new Intent(permissionTopAction);
                try {
                    getActivity().startActivityForResult(intent, permissionRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == permissionRequestCode) {
            startTetheringIfSupported();
        }
    }

    private void startTetheringIfSupported() {
        // On success the listener is notified and the dialog dismissed. If tethering is
        // unsupported the dialog stays open, and the toast is skipped when the activity is
        // finishing.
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
    public void onDestroy() {
        // The checkbox is read only at destroy time, so a tick counts however the dialog is
        // closed.
        if (autoStartCheckBox != null && getActivity() != null && autoStartCheckBox.isChecked()) {
            saveSkipMessage(getActivity(), KEY_BUNDLE);
        }

        super.onDestroy();
    }

    /**
     * OppoTetheringDialog passes this same literal to shouldShowGuide, so the two strings must
     * stay identical.
     */
    private static final String KEY_BUNDLE = "com.oppo.NOT_SHOW_AGAIN_BUNDLE_KEY";

    /**
     * The key names a private preferences file, and "skipMessage" is stored as true inside it.
     * apply writes in the background, and nothing here sets the flag back to false.
     */
    public void saveSkipMessage(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("skipMessage", true);
        editor.apply();
    }

    /**
     * The default of false makes this return true until saveSkipMessage has run for the same key.
     */
    public static boolean shouldShowGuide(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return !sp.getBoolean("skipMessage", false);
    }

}
