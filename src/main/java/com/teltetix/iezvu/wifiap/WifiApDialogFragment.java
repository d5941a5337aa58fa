/*
 * A dialog with two fields and two buttons. Connect validates the hotspot name and password, and
 * when both pass and a HostControlGateway instance exists, sends them to the device through
 * joinHotspot. Results go to the ConnectionCallbacks given to setListener, which must be set
 * before either button is used.
 */
package com.teltetix.iezvu.wifiap;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teltetix.mitenor.R;

import java.nio.charset.StandardCharsets;

import account.HostControlGateway;

/**
 * Asks for the phone's hotspot name and password and tells the connected device to join it.
 */
public class WifiApDialogFragment extends DialogFragment {
    private ConnectionCallbacks listener;

    public interface ConnectionCallbacks {
        void onDataSendCompleted();

        void onConnectClicked();

        void onCancelClicked();

        void onError();
    }

    public void setListener(ConnectionCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifiap_dialog, container, false);
        final EditText ssid = view.findViewById(R.id.wifiap_ssid);
        final EditText password = view.findViewById(R.id.wifiap_password);
        view.findViewById(R.id.wifiap_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so any edits made after the view was built are
                // included.
                String name = ssid.getText().toString();
                String key = password.getText().toString();
                HostControlGateway gateway = HostControlGateway.getInstance();
                // Invalid input and a missing gateway both end in onError, and nothing is sent.
                if (!isValid(name, key) || gateway == null) {
                    listener.onError();
                    return;
                }
                gateway.joinHotspot(name, key);
                // The listener always receives onDataSendCompleted before onConnectClicked, both
                // after joinHotspot returns.
                listener.onDataSendCompleted();
                listener.onConnectClicked();
            }
        });
        view.findViewById(R.id.wifiap_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClicked();
            }
        });
        return view;
    }

    /**
     * A Wi-Fi name of 1 to 32 bytes, and no password or a WPA one of 8 to 63 characters.
     */
    static boolean isValid(String ssid, String password) {
        // The name limit counts UTF-8 bytes but the password limit counts chars. "Café" is 4 chars
        // but 5 bytes. "1234567" fails with 7 chars, and an empty password passes.
        int ssidBytes = ssid.getBytes(StandardCharsets.UTF_8).length;
        return ssidBytes >= 1 && ssidBytes <= 32
                && (password.isEmpty() || (password.length() >= 8 && password.length() <= 63));
    }
}
