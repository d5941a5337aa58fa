/*
 * Base activity for screens that choose a display device, connect to it and track the link,
 * keeping state in a static code shared by every instance plus a per-instance ConnectionState. A
 * pick from the device list fragment goes through onDeviceItemSelected to the item's connect
 * callback, then to onDeviceConnected. That method resets the old link, saves the device name,
 * builds a controller through connectToDevice, stores the device, sets the code to 2, and then
 * either resumes host control or selects the device. Failures go through onConnectFailed, which
 * sets the code back to 0. Connect and disconnect events are sent to the web bridge as JSON. The
 * device listener is added in onResume and removed in onPause.
 */
package com.teltetix.iezvu.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import connection.ConnectionManager;
import app.support.NotificationConfig;
import common.CrossBorderConsent;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;

import app.guide.SetupWizard;

import account.AppState;
import account.DebugHistory;
import account.DeviceNamePrefs;
import account.HostControlGateway;
import account.SchemaUpdateUtils;

import app.devicecontrol.DeviceController;
import app.devicecontrol.MiracastController;
import app.mitenor.media.ApiManager;
import app.util.LogUtil;
import app.util2.AppUtils;

import devicelist.DeviceListFragment;

import listentry.DeviceListEntry;

import app.webbridge.JsBridge2;

import device.DeviceManager;
import device.DeviceSupportChecker;

import hostrequest.HostRequestListener;

import logging.LogEntry;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

public abstract class DeviceActivity extends AppCompatActivity implements DeviceListFragment.Listener, ApiManager.DeviceStateListener, HostControlGateway.GatewayListener, DeviceController.ControllerListener {
    /**
     * Intent extra key; onCreate reads a serialized ConnectionState under it to seed
     * connectionState for the new screen.
     */
    public static String CONNECTION_STATE_ID_KEY = "com.teltetix.iezvu.activity.CONNECTION_STATE_ID";
    /**
     * Static, so every instance sees the same value: 2 after onDeviceConnected and 0 after
     * onConnectFailed; showHostRequestFragment will not open the list while it is 2.
     */
    protected static int connectionStateCode = 0;
    protected SetupWizard setupWizard;
    /**
     * Built by connectToDevice from DeviceManager and cleared by disconnectDevice; the connect
     * timeout and resumeHostControl only act when it is a MiracastController.
     */
    protected DeviceController deviceConnection;
    protected int connectionMode = 1;
    protected boolean allowReconnect = true;
    /**
     * Drives the menu icon; onDeviceConnected sets it to CONNECTED and onConnectFailed sets it to
     * DISCONNECTED.
     */
    public ConnectionState connectionState = ConnectionState.DISCONNECTED;
    protected ConnectionManager connectionManager = ConnectionManager.getInstance();
    /**
     * Starts as a demo device so it is never null before the first real connection;
     * onRequestStreamAnswered selects it again when the host answers "allow".
     */
    protected DeviceInfo currentDevice = DemoDeviceInfo.createDemoDevice();
    /**
     * Built lazily on the first showLoading call and reused afterwards.
     */
    private Dialog loadingDialog = null;
    /**
     * Captured in onPrepareOptionsMenu so updateMenuIcon can change the icon later; until then
     * updateMenuIcon does nothing.
     */
    private Menu optionsMenu;
    /**
     * Refreshes the list adapter when connections change; added in onResume.
     */
    private ConnectionManager.ConnectionListener fragmentListener;
    /**
     * Entries here are added again to the list fragment each time showHostRequestFragment shows
     * it.
     */
    private ArrayList pendingItems = new ArrayList();

    /**
     * Creates one non-cancelable dialog from the loading_dialog layout on first use, then shows it
     * when z is true and dismisses it otherwise; hideLoading is the false case.
     */
    private void showLoading(boolean z) {
        if (this.loadingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setView(R.layout.loading_dialog);
            builder.setCancelable(false);
            this.loadingDialog = builder.create();
        }
        if (z) {
            this.loadingDialog.show();
        } else {
            this.loadingDialog.dismiss();
        }
    }

    private void updateSsidText(final DeviceInfo deviceInfo) {
        // Skipped when the subclass has no SSID view; the text is set in a runnable posted with
        // runOnUiThread, so callers need not be on the main thread.
        if (getSsidView() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSsidView().setText("SSID : " + deviceInfo.getName());
                }
            });
        }
    }

    private void refreshDeviceInfo(DeviceInfo deviceInfo) {
        updateSsidText(deviceInfo);
        updateDeviceLabel(deviceInfo);
    }

    /**
     * The same tag is used to add the fragment and to find it, so getConnectFragment only finds
     * fragments added through showHostRequestFragment.
     */
    private String getFragmentTag() {
        return DeviceListFragment.class.toString();
    }

    /**
     * False until showLoading has built the dialog.
     */
    private boolean isLoadingShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * commit writes synchronously under a fixed preference key.
     */
    protected void saveDeviceName(String deviceName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.teltetix.iezvu.device_name", deviceName);
        editor.commit();
    }

    /**
     * Pigeon devices are reported only once the gateway has an OTA config: with none yet, a
     * listener sends onConnectToDevice when the config arrives and a fetch is started; otherwise
     * the event goes at once. Nothing is sent if the gateway instance is null or the device is a
     * demo one, and JSON errors are logged.
     */
    private void notifyConnected(final DeviceInfo deviceInfo) {
        try {
            if (deviceInfo instanceof PigeonDeviceInfo) {
                final HostControlGateway hostControlGateway = HostControlGateway.getInstance();
                if (hostControlGateway != null) {
                    if (hostControlGateway.getOtaConfig() == null) {
                        hostControlGateway.addOtaListener(new HostControlGateway.OtaConfigListener() {
                            @Override
                            public void onOtaConfigReceived(String otaConfig) {
                                try {
                                    JSONObject deviceJson = AppUtils.buildDeviceJson(deviceInfo);
                                    JsBridge2.getInstance().sendToHandler("onConnectToDevice", deviceJson.toString(), null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        hostControlGateway.fetchOtaConfig();
                    } else {
                        JSONObject deviceJson = AppUtils.buildDeviceJson(deviceInfo);
                        JsBridge2.getInstance().sendToHandler("onConnectToDevice", deviceJson.toString(), null);
                    }
                }
            } else if (!(deviceInfo instanceof DemoDeviceInfo)) {
                JSONObject deviceJson = AppUtils.buildDeviceJson(deviceInfo);
                JsBridge2.getInstance().sendToHandler("onConnectToDevice", deviceJson.toString(), null);
            }
        } catch (JSONException e) {
            LogUtil.logVerbose("DeviceActivity", "Faild to convert deviceInfo into json object with error : " + e.getMessage());
        }
    }

    /**
     * Sends only the device id, under "deviceid", to the bridge's onDisconnectFromDevice handler.
     */
    private void notifyDisconnected(DeviceInfo deviceInfo) {
        try {
            String deviceId = AppUtils.getDeviceId(deviceInfo);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceid", deviceId);
            JsBridge2.getInstance().sendToHandler("onDisconnectFromDevice", jsonObject.toString(), null);
        } catch (JSONException e) {
            LogUtil.logVerbose("DeviceActivity", "Faild to convert deviceInfo into json object with error : " + e.getMessage());
        }
    }

    /**
     * Sets result code 10001 with the device under the extra "changed device info";
     * onDeviceChanged calls it on each change.
     */
    private void returnDeviceResult(DeviceInfo deviceInfo) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("changed device info", deviceInfo);
        this.setResult(10001, resultIntent);
    }

    /**
     * When DeviceManager returns no controller, the version check, the DLNA list load and the
     * connect call are all skipped.
     */
    protected void connectToDevice(DeviceInfo deviceInfo) {
        deviceConnection = DeviceManager.getInstance()
                .createController(this, deviceInfo);
        if (deviceConnection != null) {
            SchemaUpdateUtils.checkAiurVersion(this, deviceInfo, deviceConnection.getTypeParam(deviceInfo));
            SchemaUpdateUtils.loadDlnaSupportList(this, deviceInfo, deviceConnection.getTypeParam(deviceInfo));
            deviceConnection.connect(this, deviceInfo);
        }
    }

    @Override
    public void onDismissRequested() {
        dismissConnectFragment();
    }

    protected void showHostRequestFragment(boolean dismissable) {
        DeviceListFragment fragment;
        // Loading is hidden first so the list is not covered by the dialog.
        hideLoading();
        DeviceListFragment existing = getConnectFragment();
        // The list is added when absent or shown when hidden, only while the shared state code is
        // not 2 (connected) and the activity is not finishing, so a connected session never
        // reopens it.
        if ((existing == null || existing.isHidden()) && connectionStateCode != 2 && !isFinishing()) {
            if (existing != null) {
                fragment = existing;
            } else {
                fragment = new DeviceListFragment();
            }
            fragment.setDismissable(dismissable);
            // Queued entries are added to the fragment before the transaction commits.
            Iterator it = this.pendingItems.iterator();
            while (it.hasNext()) {
                fragment.addItem(this, (DeviceListEntry) it.next());
            }
            FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // A hidden fragment is shown again; a new one is added under the shared tag so later
            // lookups find it.
            if (existing != null) {
                mFragmentTransaction.show(fragment);
            } else {
                mFragmentTransaction.add(fragment, getFragmentTag());
            }
            mFragmentTransaction.commit();
        }
    }

    /**
     * After 30 s the runnable acts only if the loading dialog is still up, the activity is alive
     * and the controller is Miracast. A connection that already hid the dialog makes it a no-op.
     * Otherwise connectToDemoDevice sets the code to 2 and onConnectFailed then sets it to 0,
     * ending DISCONNECTED on the demo device.
     */
    protected void startConnectTimeout() {
        showLoading(true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLoadingShowing() && !isFinishing() && deviceConnection instanceof MiracastController) {
                    LogUtil.logVerbose("DeviceActivity", "connect timeout");
                    Toast.makeText(DeviceActivity.this, R.string.text_connection_fail, Toast.LENGTH_SHORT).show();
                    connectToDemoDevice();
                    onConnectFailed();
                }
            }
        }, 30000L);
    }

    protected void updateMenuIcon(ConnectionState state) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_arrow);
            if (item != null) {
                // The connected icon needs both CONNECTED and a non-demo device; after
                // connectToDemoDevice the state is CONNECTED but the not-connected icon shows.
                if (state == ConnectionState.CONNECTED && !(DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo)) {
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.device_connected));
                } else {
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.device_not_connected));
                }
            }
        }
    }

    @Override
    public void onDeviceItemSelected(final BaseDeviceItem item) {
        // The list closes first; if the item matches the current device, nothing else happens.
        dismissConnectFragment();
        if (!isSameDevice(item)) {
            DeviceInfo currentDevice = getCurrentDeviceInfo();
            // The old device is reported disconnected before the new connect starts, except for
            // demo devices, which were never reported connected.
            if (!(currentDevice instanceof DemoDeviceInfo)) {
                notifyDisconnected(currentDevice);
            }
            item.connect(this, new BaseDeviceItem.ConnectCallback() {
                @Override
                public void onConnected(DeviceInfo deviceInfo) {
                    onDeviceConnected(deviceInfo);
                    notifyConnected(deviceInfo);
                }

                @Override
                public void onFailed(ScanResultDeviceItem.ConnectError error) {
                    switch (error) {
                        // Password, cancel and search timeout errors mark the connect as failed
                        // and reopen the list without letting the user dismiss it.
                        case WIFI_PASSWORD_ERROR:
                        case DIALOG_CANCELLED:
                        case SEARCH_TIME_OUT:
                            onConnectFailed();
                            showHostRequestFragment(false);
                            return;
                        // On this error reconnect is turned off and the system Wi-Fi settings open
                        // with request 430; onDeviceConnected later releases the link and turns
                        // reconnect back on.
                        case WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER:
                            DeviceManager.getInstance().getApiManager().setReconnectAllowed(false);
                            startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 430);
                            return;
                        // Any other error is ignored here.
                        default:
                            return;
                    }
                }
            });
        }
    }

    protected void resumeHostControl() {
        // Only a Miracast controller gets the waiting dialog; other controllers do nothing.
        if (deviceConnection instanceof MiracastController) {
            MiracastController miracastController = (MiracastController) deviceConnection;
            miracastController.showWaitingDialog(this);
        }
    }

    /**
     * The gateway callbacks below do nothing in this class.
     */
    @Override
    public void onSuccess() {
    }

    @Override
    public void onServiceReady() {
    }

    @Override
    public void onMessage(String webSocketMessage) {
    }

    @Override
    public void onDisconnect2(int code, String reason) {
    }

    @Override
    public void onFailure(String error) {
    }

    protected void showAssumeFailedMessage() {
        DeviceSupportChecker.showMessage(this, "", "devicelist.assume_failed_string", "");
    }

    protected void connectToDemoDevice() {
        // The demo device goes through the normal connect path, so the shared code also becomes 2.
        onDeviceConnected(DemoDeviceInfo.createDemoDevice());
    }

    public void dismissConnectFragment() {
        // The fragment is dismissed with dismissAllowingStateLoss on the UI thread, so this works
        // after the state is saved; updateConnectionView runs even when there is no fragment.
        final DeviceListFragment fragment = getConnectFragment();
        if (fragment != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.dismissAllowingStateLoss();
                }
            });
        }
        updateConnectionView();
    }

    protected void hideLoading() {
        showLoading(false);
    }

    public int getConnectionStateCode() {
        return connectionStateCode;
    }

    public DeviceListFragment getConnectFragment() {
        return (DeviceListFragment) getSupportFragmentManager().findFragmentByTag(getFragmentTag());
    }

    protected DeviceInfo getCurrentDeviceInfo() {
        return DeviceManager.getInstance().getDeviceInfo();
    }

    @Override
    public void onRequestStreamAnswered(final String answer) {
        // compareTo(...) == 0 matches the exact string. "allow" turns AppState off and selects
        // currentDevice again; "deny" turns it on, stops mirroring and shows a toast; any other
        // answer, such as "fullscreen", does nothing here.
        if (answer.compareTo("allow") == 0) {
            AppState.setEnabled(false);
            DeviceManager.getInstance().selectDevice(currentDevice);
        } else if (answer.compareTo("deny") == 0) {
            AppState.setEnabled(true);
            DeviceManager.getInstance().getApiManager().stopMirror();
            Toast.makeText(this, getString(R.string.host_control_message_deny), Toast.LENGTH_LONG).show();
        }
    }

    protected boolean isHostMode() {
        // onDeviceConnected clears the label to "", so this is false after any connection until
        // the label is set again.
        return AppState.getLabel().equals("host");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the state from the launching intent when the extra is present; otherwise it stays
        // DISCONNECTED.
        if (getIntent().hasExtra(CONNECTION_STATE_ID_KEY)) {
            connectionState = (ConnectionState) getIntent().getSerializableExtra(CONNECTION_STATE_ID_KEY);
        }
        setupWizard = new SetupWizard(this);
        connectionManager.register(this);
        fragmentListener = new ConnectionManager.ConnectionListener() {
            @Override
            public void onConnectionChanged() {
                // The adapter is refreshed only when the list fragment is currently attached.
                if (getConnectFragment() != null) {
                    getConnectFragment().refreshAdapter();
                }
            }
        };
    }


    @Override
    protected void onPause() {
        super.onPause();
        DeviceManager.getInstance().getApiManager().removeDeviceListener(this);
        connectionManager.unregister(fragmentListener);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        updateMenuIcon(connectionState);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 901 is passed on to the list fragment; other codes are handled only by the
        // superclass.
        switch (requestCode) {
            case 901:
                getConnectFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for device changes, then refreshes the SSID and name labels and the icon for
        // the device DeviceManager holds now.
        DeviceManager.getInstance().getApiManager().addDeviceListener(this);
        refreshDeviceInfo(DeviceManager.getInstance().getDeviceInfo());
        connectionManager.addListener(fragmentListener);
        updateMenuIcon(connectionState);
    }

    protected void onDeviceConnected(DeviceInfo deviceInfo) {
        // The API link to the previous device is disconnected and reset before anything else.
        prepareDeviceSwitch(deviceInfo);
        ConnectionState newState = connectionState = ConnectionState.CONNECTED;
        if (!isFinishing()) {
            connectionState = newState;
            String deviceName = null;
            // The "name" parameter is preferred over getName when it is present.
            if (deviceInfo.getParameter("name") != null)
                deviceName = deviceInfo.getParameter("name");
            else
                deviceName = deviceInfo.getName();
            saveDeviceName(deviceName);
        }
        // Called on every connection, demo devices included.
        showAssumeFailedMessage();
        // Reconnect is off only after the Wi-Fi settings path: the display link is released and
        // the controller dropped, then reconnect is turned back on so the next connection behaves
        // normally.
        if (!DeviceManager.getInstance().getApiManager().isReconnectAllowed()) {
            DeviceManager.getInstance().getApiManager().releaseEzDisplay();
            disconnectDevice();
            DeviceManager.getInstance().getApiManager().setReconnectAllowed(true);
        }
        // Clears the host label and re-enables AppState before the new controller is built.
        AppState.setLabel("");
        AppState.setEnabled(true);
        connectToDevice(deviceInfo);
        // A real device closes the list; a demo device leaves it open.
        if (!(deviceInfo instanceof DemoDeviceInfo) && getConnectFragment() != null) {
            getConnectFragment().dismiss();
        }
        currentDevice = deviceInfo;
        DeviceManager.getInstance().storeDevice(deviceInfo);
        setConnectionStateCode(2);
        updateMenuIcon(connectionState);
        // Host control resumes only when the controller has an active session, the activity is not
        // an IEzVuActivity and AppState is enabled; otherwise the device is selected directly.
        if (deviceConnection != null && deviceConnection.isSessionActive()
                && !(this instanceof IEzVuActivity)
                && AppState.isEnabled()) {
            resumeHostControl();
        } else {
            DeviceManager.getInstance().selectDevice(deviceInfo);
        }
    }

    @Override
    public void onAskRequestStream(String hostname, String ip, final HostControlGateway.RequestAnswerSender sender) {
        // The dialog gets the host name and IP under keys specific to HostRequestDialog.
        Bundle bundle = new Bundle();
        bundle.putString("com.teltetix.iezvu.widget.HostRequestDialog.hostname", hostname);
        bundle.putString("com.teltetix.iezvu.widget.HostRequestDialog.ip", ip);
        // Each answer sends its string back, closes the dialog and removes this listener so a
        // later request gets a fresh one; fullscreen also clears the pending host request.
        DeviceManager.getInstance().setHostRequestListener(new HostRequestListener() {
            @Override
            public void onAllow() {
                sender.sendAnswerRequestStream("allow");
                DeviceManager.getInstance().dismissHostRequest(DeviceActivity.this);
                DeviceManager.getInstance().setHostRequestListener(null);
            }

            @Override
            public void onDeny() {
                sender.sendAnswerRequestStream("deny");
                DeviceManager.getInstance().dismissHostRequest(DeviceActivity.this);
                DeviceManager.getInstance().setHostRequestListener(null);
            }

            @Override
            public void onFullscreen() {
                sender.sendAnswerRequestStream("fullscreen");
                DeviceManager.getInstance().dismissHostRequest(DeviceActivity.this);
                DeviceManager.getInstance().setHostRequestListener(null);
                DeviceManager.getInstance().clearHostRequest();
            }
        });
        DeviceManager.getInstance().showHostRequest(this, bundle);
    }

    protected void onConnectFailed() {
        connectionState = ConnectionState.DISCONNECTED;
        // A failure is written to history and a notification only while the activity is alive and
        // cross-border consent is given.
        if (!isFinishing() && CrossBorderConsent.isAllowed(Application.getAppContext())) {
            final String title = "[Fail]" + "Connect Info";
            LogEntry logEntry = new LogEntry(title, "Connect to device failed.");
            DebugHistory.recordAndNotify(Application.getAppContext(), logEntry, NotificationConfig.NotificationOption.NOTIFICATION_MITENOR_CONNECTIVITY);
        }
        setConnectionStateCode(0);
    }

    protected void disconnectDevice() {
        // Does nothing without a controller; otherwise the manager's controller and the local
        // reference are both cleared.
        if (deviceConnection == null) {
            return;
        }
        DeviceManager.getInstance().clearController();
        deviceConnection = null;
    }

    protected void prepareDeviceSwitch(DeviceInfo deviceInfo) {
        getCurrentDeviceInfo();
        // Disconnects and resets the API link so the next device starts from a clean state.
        DeviceManager.getInstance().getApiManager().disconnectAndReset();
    }

    protected boolean isSameDevice(BaseDeviceItem deviceItem) {
        DeviceInfo currentAmControlDevice = getCurrentDeviceInfo();
        // True only for a non-null, non-demo current device with the same name whose support flag
        // equals (item is a scan result OR item's device is supported). Example: with a supported
        // current device and a same-name scan result this is true and the selection is ignored;
        // with an unsupported current device it is false and the device reconnects.
        return (currentAmControlDevice != null && currentAmControlDevice.getName().equals(deviceItem.getName()) && !(currentAmControlDevice instanceof DemoDeviceInfo)
                && DeviceSupportChecker.isSupported(currentAmControlDevice) == (deviceItem instanceof ScanResultDeviceItem || DeviceSupportChecker.isSupported((DeviceInfo) deviceItem.getDevice())));
    }

    protected void setConnectionStateCode(int connectionStateCodeId) {
        // Writes the static field, so every open DeviceActivity sees the change.
        DeviceActivity.connectionStateCode = connectionStateCodeId;
    }

    /**
     * May return null; updateSsidText then does nothing.
     */
    public abstract TextView getSsidView();

    /**
     * May return null; updateDeviceLabel then does nothing.
     */
    public abstract TextView getDeviceNameView();

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        // Refreshes both labels and sets the activity result to the new device.
        refreshDeviceInfo(deviceInfo);
        returnDeviceResult(deviceInfo);
    }

    /**
     * Called by dismissConnectFragment after the list closes.
     */
    protected abstract void updateConnectionView();

    protected void updateDeviceLabel(DeviceInfo deviceInfo) {
        if (getDeviceNameView() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The label text comes from DeviceNamePrefs, not from the deviceInfo argument.
                    getDeviceNameView().setText(DeviceNamePrefs.getDeviceName(DeviceActivity.this));
                }
            });
        }
    }


    /**
     * Only two states; onDeviceConnected and onConnectFailed switch between them, and an intent
     * extra can seed either one.
     */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

}
