/*
 * Lets the user choose a Wi-Fi network and password, sends them over the Bluetooth link to a
 * device, and waits for the device to report whether it joined. Construction installs JSON-RPC
 * request, notification and response handlers on the shared BleConnectionManager singleton.
 * onCreateView shows progress, preselects the phone's current network and starts a Wi-Fi session
 * 100 ms later. The connect button sends the network and password and arms a 60-second timeout. A
 * connection_result notification or that timeout then opens DeviceConnectedFragment or shows an
 * error dialog. securityTypes holds the defaults or the device's own list, and it is handed to
 * WifiListFragment when the user picks another network.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltetix.mitenor.R;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.Dialogs;
import account.NetworkUtils;
import app.util.LogUtil;
import ble.BleConnectionManager;
import setup.ResponseListener;
import setup.TitleUpdater;

public class WifiConnectFragment extends CallbackFragment implements TitleUpdater {
    private static final String TAG = "d";

    private BluetoothDevice bluetoothDevice;
    private TextView ssidView, switchWifiView;
    private Button connectButton;
    private EditText passwordInput;
    private ImageView passwordToggle;
    /**
     * This stays null until detectCurrentNetwork matches the current SSID or the user picks a
     * network from the list. While it is null, submitConnection shows an error instead of sending.
     */
    private ScanResult selectedNetwork;
    private boolean passwordVisible = false;
    /**
     * This is a raw list of security type names. It starts as WPA, WPA2 and OPEN, and a
     * query_supported_wifi_type notification can replace it.
     */
    private ArrayList securityTypes = new ArrayList();
    /**
     * Bound to the main looper, so the timeout and the delayed session start both run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This fires only if no connection_result arrives within the delay posted by submitConnection,
     * and the silence counts as a failed pairing.
     */
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            onPairingFailed();
        }
    };

    /**
     * This also runs when the system re-creates the fragment, so every new instance sets up the
     * defaults and registers its handlers again.
     */
    public WifiConnectFragment() {
        loadSecurityTypes();
        registerHandlers();
    }

    /**
     * The device goes in the arguments, so that the fragment that the system makes again has it.
     */
    public WifiConnectFragment(BluetoothDevice device) {
        // Chains to the no-argument constructor so the defaults and RPC handlers are set up here
        // too.
        this();
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        setArguments(args);
    }

    private void onPairingFailed() {
        // Cancelling the timeout stops a second failure dialog from appearing after a real result
        // has arrived.
        handler.removeCallbacks(timeoutRunnable);
        dismissProgress();
        showErrorDialog(getString(R.string.text_pairing_unsuccessful), getString(R.string.text_reenter_passed));
    }

    private void onPairingSucceeded() {
        // Cancels the pending timeout so it cannot report a failure after this success.
        handler.removeCallbacks(timeoutRunnable);
        dismissProgress();
        DeviceConnectedFragment nextFragment = new DeviceConnectedFragment(bluetoothDevice);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.main_container, nextFragment, DeviceConnectedFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction go through even if the activity's state was
        // already saved, which can happen when a notification arrives late.
        transaction.commitAllowingStateLoss();
    }

    private void submitConnection() {
        if (selectedNetwork != null) {
            showProgress();
            // Sends the chosen ScanResult together with the password text exactly as typed.
            BleConnectionManager.getInstance().connectToWifi(selectedNetwork,
                    passwordInput.getText().toString());
            // Removing the callback before posting leaves only one pending timeout. Each tap
            // restarts the 60 * 1000 = 60000 ms wait.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, 60 * 1000);
        } else {
            // With no network chosen, the user sees the same dialog as for a failed pairing.
            showErrorDialog(getString(R.string.text_pairing_unsuccessful), getString(R.string.text_reenter_passed));
        }
    }

    private void loadSecurityTypes() {
        // Clearing first means a reset replaces the list instead of appending a second copy of the
        // defaults.
        securityTypes.clear();
        securityTypes.add("WPA");
        securityTypes.add("WPA2");
        securityTypes.add("OPEN");
    }

    private void detectCurrentNetwork() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // The SSID from the connection info passes through NetworkUtils.cleanQuotedValue before it
        // is compared with the SSID of each scan result.
        String ssid = NetworkUtils.cleanQuotedValue(wifiManager.getConnectionInfo().getSSID());
        if (ssid != null && scanResults != null) {
            // The loop does not stop at the first match. If several access points share the SSID,
            // the last one in the scan results is selected. If nothing matches, selectedNetwork
            // stays as it was.
            for (ScanResult sr : scanResults) {
                if (ssid.equals(sr.SSID)) {
                    selectedNetwork = sr;
                    showSelectedNetwork();
                }
            }
        }
    }

    private void startSession() {
        BleConnectionManager.getInstance().startWifiSession();
    }

    private void stopSession() {
        BleConnectionManager.getInstance().stopWifiSession();
    }

    private void registerHandlers() {
        // Resetting first clears any handlers another screen left on the shared manager before
        // these are installed.
        BleConnectionManager.getInstance().resetRpcHandlers();

        BleConnectionManager.getInstance().setRequestHandler(new RequestHandler() {
            @Override
            public String[] handledRequests() {
                return new String[]{
                        "query_internet_status",
                        "query_supported_wifi_type",
                        "connect_network",
                        "add_network"
                };
            }

            @Override
            public JSONRPC2Response process(JSONRPC2Request req,
                                            MessageContext ctx) {
                LogUtil.logVerbose(TAG, "method " + req.getMethod());
                JSONRPC2Response resp = null;
                // For these two requests the method returns null rather than a response object.
                if (req.getMethod().equals("query_internet_status")) {
                    return resp;
                } else if (req.getMethod().equals("query_supported_wifi_type")) {

                    return resp;
                } else if (req.getMethod().equals("connect_network")) {
                    // connect_network and add_network are answered with result 0 and the request's
                    // own id.
                    resp = new JSONRPC2Response(0, req.getID());
                    return resp;
                } else if (req.getMethod().equals("add_network")) {
                    resp = new JSONRPC2Response(0, req.getID());
                    return resp;
                } else {
                    // Any other method gets a METHOD_NOT_FOUND error that carries the request id.
                    return new JSONRPC2Response(JSONRPC2Error.METHOD_NOT_FOUND,
                            req.getID());
                }
            }
        });

        BleConnectionManager.getInstance().setNotificationHandler(
                new NotificationHandler() {
                    @Override
                    public String[] handledNotifications() {
                        return new String[]{"query_internet_status",
                                "query_supported_wifi_type",
                                "connection_result"};
                    }

                    @Override
                    public void process(JSONRPC2Notification note,
                                        MessageContext ctx) {
                        LogUtil.logVerbose(TAG, " got notification " + note.toString());
                        if (note.getMethod().equals("query_internet_status")) {
                            // Only the named "result" parameter is read and logged, and then the
                            // Wi-Fi session is stopped.
                            Map map = note.getNamedParams();
                            String state = (String) map.get("result");
                            LogUtil.logVerbose(TAG, "Connected state " + state);
                            stopSession();
                        } else if (note.getMethod().equals(
                                "query_supported_wifi_type")) {
                            // This ends the progress that onCreateView started.
                            dismissProgress();
                            List wifiTypes = note.getPositionalParams();
                            // A null positional list restores the three defaults. Otherwise the
                            // list is rebuilt from each element's toString(), so ["WPA2"] becomes
                            // exactly ["WPA2"].
                            if (wifiTypes == null) {
                                loadSecurityTypes();
                            } else {
                                securityTypes.clear();

                                for (Object o : wifiTypes) {
                                    securityTypes.add(o.toString());
                                }
                            }
                        } else if (note.getMethod().equals("connection_result")) {
                            Map map = note.getNamedParams();
                            String state = (String) map.get("result");
                            // Result values other than these two are ignored, so the pending
                            // timeout stays armed and later reports a failure.
                            if (state.equals("connection_succeeded")) {
                                onPairingSucceeded();
                            } else if (state.equals("connection_failed")) {
                                onPairingFailed();
                            }
                        }
                    }
                });

        BleConnectionManager.getInstance().setResponseListener(new ResponseListener() {
            @Override
            public void onResponse(JSONRPC2Response resp, HashMap id2Method) {
                // id2Method maps request ids to method names. A response whose id is unknown is
                // dropped, and a known one is only logged.
                String method = (String) id2Method.get(resp.getID());
                if (method == null) {
                    return;
                }
                LogUtil.logVerbose(TAG, "response method " + method + " resp " + resp);
            }
        });
    }

    private void bindViews(View rootView) {
        ssidView = (TextView) rootView
                .findViewById(R.id.tv_wifi_ssid);
        switchWifiView = (TextView) rootView
                .findViewById(R.id.tv_switch_wifi);

        passwordInput = (EditText) rootView
                .findViewById(R.id.wifi_password_input);
        connectButton = (Button) rootView
                .findViewById(R.id.btn_connect_wifi);
        passwordToggle = (ImageView) rootView
                .findViewById(R.id.toggle_password_view);
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
        switchWifiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list fragment receives securityTypes as it stands at the moment of the
                // click.
                WifiListFragment fragment = new WifiListFragment(securityTypes);
                fragment.setListener(new WifiListFragment.WifiClickListener() {
                    @Override
                    public void onWifiSelected(ScanResult networkInfo) {
                        // Popping the back stack removes the list fragment that this click added
                        // before the chosen network is shown.
                        getActivity().getSupportFragmentManager().popBackStack();
                        selectedNetwork = networkInfo;
                        ssidView.setText(selectedNetwork.SSID);
                    }
                });

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.main_container, fragment, WifiListFragment.class.getSimpleName());
                transaction.addToBackStack(null);
                // A plain commit is used because this runs from a click, while the activity is
                // active.
                transaction.commit();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitConnection();
            }
        });
    }

    private void showErrorDialog(final String title, final String message) {
        // No alert is shown once the activity is finishing.
        if (!getActivity().isFinishing()) {
            // runOnUiThread puts the alert on the UI thread, whichever thread called this method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showAlert(getActivity(), title, message);
                }
            });
        }
    }

    private void togglePasswordVisibility() {
        passwordVisible = !passwordVisible;
        if (passwordVisible) {
            // The visible-password variation shows the text, and NO_SUGGESTIONS keeps the keyboard
            // from offering suggestions for it.
            passwordInput.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
            passwordToggle.setImageResource(R.drawable.ic_action_eye_open);
        } else {
            passwordInput.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
            passwordToggle.setImageResource(R.drawable.ic_action_eye_closed);
        }
        // Changing the input type can reset the cursor, so it is moved back to the end of the
        // text.
        passwordInput.setSelection(passwordInput.getText().length());
    }

    private void showSelectedNetwork() {
        ssidView.setText(selectedNetwork.SSID);
    }

    @Override
    public void updateTitle() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(bluetoothDevice.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read here rather than in the constructor, because the arguments are only certain to be
        // present after construction.
        bluetoothDevice = getArguments().getParcelable("device");
        View rootView = inflater.inflate(R.layout.fragment_bluetooth_wifi_connect, container, false);
        bindViews(rootView);
        // The progress stays up until a query_supported_wifi_type notification or a pairing result
        // dismisses it.
        showProgress();
        detectCurrentNetwork();
        // Start the wifi session after a short delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms later on the main-looper handler.
                startSession();
            }
        }, 100);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public void onDestroyView() {
        // The timeout is removed so it cannot show a dialog or add a fragment once this view is
        // gone.
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroyView();
    }
}
