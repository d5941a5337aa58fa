/*
 * Full-screen dialog that asks the user to confirm the Wi-Fi network whose SSID is passed to
 * newInstance. The next button reports onNext to the listener, and any dismissal reports onCancel.
 * The listener is optional; both calls check it for null.
 */
package app.guide;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltetix.mitenor.R;

public class PickWifiDialogFragment extends DialogFragment {
    public interface PickWifiListener {
        void onNext();
        void onCancel();
    }

    private PickWifiListener listener;

    private View rootView;
    private String ssid;
    /**
     * Bundle key for the SSID, shared by newInstance and onCreateView.
     */
    private static String ssidKey = "SSID";

    /**
     * The SSID travels in the arguments Bundle, so it survives recreation; the listener does not
     * and has to be set again through setListener.
     */
    public static PickWifiDialogFragment newInstance(String ssid) {
        PickWifiDialogFragment f = new PickWifiDialogFragment();

        Bundle args = new Bundle();
        args.putString(ssidKey, ssid);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We want a fullscreen dialog
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen_Light);
        // No options menu
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touches outside are ignored, so the dialog closes only through dismissal paths such as
        // back.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Forwards to DialogFragment.onDismiss so the fragment's normal dismissal handling
                // still runs alongside the listener's onCancel.
                PickWifiDialogFragment.this.onDismiss(dialog);
                // onCancel fires on every dismissal, not only on a user cancel.
                if (listener != null) listener.onCancel();
            }
        });


        rootView = inflater.inflate(getLayoutId(), container, false);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString with a default returns "" when the key is missing or holds null.
            ssid = args.getString(ssidKey, "");
        }

        TextView messageView = (TextView) rootView.findViewById(R.id.tv_msg_01);
        messageView.setText(getString(R.string.text_guide_pick_wifi_msg_01, ssid));

        TextView ssidTextView = (TextView) rootView.findViewById(R.id.tv_msg_ssid);
        // With an empty SSID, tv_msg_ssid keeps its layout text, although the message above still
        // formats the empty value in.
        if (!ssid.isEmpty()) {
            ssidTextView.setText(ssid);
        }

        rootView.findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNext();
            }
        });

        return rootView;
    }

    protected int getLayoutId() {
        return R.layout.layout_guide_pick_wifi_dlg;
    }

    public void setListener(PickWifiListener listener) {
        this.listener = listener;
    }
}
