/*
 * Extends the shared device activity and fills its hub. onCreate chooses the start path from the
 * mode extra. A connection reaches onSuccess, which posts showServices to fill the tile grid from
 * the controller's service map, then checks the device for a theme and firmware. Tiles go through
 * openService, which gets the function from the usage tracker and keeps it with its start time, so
 * that its usage time is saved in onDestroy. A disconnect clears the tiles, selects the demo
 * device and brings the list back. The settings dialog's switches are relayed to the screen-cast
 * service and the Bluetooth helper, and camera updates are passed on to the registered lists.
 */
package com.teltetix.iezvu.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.ezdisplay.activity.PausedByProjectorAlert;
import com.teltetix.ezdisplay.activity.WebViewerFragment;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.BluetoothAudioHelper;
import com.teltetix.iezvu.helper.ConnectionChecker;
import com.teltetix.iezvu.helper.CustomProgressDialog;
import com.teltetix.iezvu.tether.TetheringDialog;
import com.teltetix.iezvu.demo.DemoInfo;
import com.teltetix.iezvu.devicelist.ConnectGuideActivity;
import com.teltetix.mitenor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import account.MiteNorUrls;
import app.events.ItemListener;
import app.events.ListenerRegistry;
import app.guide.SetupWizard;
import app.ipcam.IpCamSearchFragment;
import app.ipcam.IpCamSurveillanceFragment;
import app.plugin.ServiceButtonListener;
import app.plugin.ServiceFunc;
import app.service.ServiceBitmask;
import device.DeviceManager;
import device.DeviceSupportChecker;
import device.HttpRequestTask;
import model.CameraInfo;
import devicelist.DeviceListFragment;
import usage.UsageTracker;

import org.json.JSONException;
import org.json.JSONObject;
import app.network.HttpClient2;

/**
 * The hub that the start screen opens for the cast (mode_selection 0), wire (4) and offline (2)
 * modes: it finds and connects a device through the device list, then shows the device's
 * services as tiles; a tile opens its function in the hub. A page that another app handed the
 * start screen shows in the list's place. In wire mode it finds the wired device
 * on the phone's USB tethering (the tethering prompt while that is off) and connects it. The list's QR button starts the set-up
 * wizard over the hub; a device that the wizard finds is connected here, as one picked from the list.
 * It hosts the network cameras' screens: the saved list's search opens the search over it, a camera
 * signed in there and named goes to the list, and a picked one is watched on the device.
 */
public class IEzVuActivity extends DeviceActivity implements DeviceListFragment.QrListener, SetupWizard.SetupListener,
        ScreenCastConfigDialog.ScreenCastConfigListener, TetheringDialog.TetheringListener, ItemListener, ListenerRegistry {
    public static final String TAG = IEzVuActivity.class.toString();

    /**
     * Tiles in grid order; the adapter reads this list directly, so each change is followed by
     * notifyDataSetChanged.
     */
    private final List<ServiceBitmask.Service2> services = new ArrayList<>();
    private ServiceAdapter serviceAdapter;
    /**
     * Wall-clock start of the current function, passed to saveUsedTime for it when the activity is
     * destroyed.
     */
    private long functionStartTime;
    /**
     * The last function opened from a tile or from the service bit; it stays null until then, and
     * showServices opens the bit's service only while it is null.
     */
    private ServiceFunc currentFunction;
    /**
     * One helper for the activity's lifetime, so the audio switch's on and off paths act on the
     * same object.
     */
    private final BluetoothAudioHelper bluetoothAudio = new BluetoothAudioHelper();
    private CustomProgressDialog progressDialog;
    /**
     * Camera lists registered through ListenerRegistry; each one hears about every camera update
     * that the search reports.
     */
    private final List<ItemListener> cameraLists = new ArrayList<>();
    /**
     * Set when the user went to turn tethering on: the wired check runs again on return, without
     * asking the system to turn it on again.
     */
    boolean skipTetheringCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hub);
        setSupportActionBar((Toolbar) findViewById(R.id.hub_toolbar));
        serviceAdapter = new ServiceAdapter();
        GridView grid = (GridView) findViewById(R.id.hub_services);
        grid.setAdapter(serviceAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes services just as the adapter's getItem does; tapped is
                // true, so a button-style function takes the tap.
                openService(services.get(position), true);
            }
        });
        // The shared device manager gets this activity before any of the connection paths below
        // runs.
        DeviceManager.getInstance().setActivity(this);
        // The wizard's callbacks (device selected, type chosen, reset, cancelled) come to this
        // activity.
        setupWizard.setListener(this);
        // Offline mode works with the offline demo device; the other modes pick from the list,
        // which connects the last device again by itself.
        if (getIntent().getIntExtra("com.teltetix.iezvu.mode_selection", 0) == 2) {
            // The offline device is built here and handed straight to onDeviceConnected, so
            // neither a search nor the list runs in this mode.
            DemoInfo info = new DemoInfo();
            info.setName("MiteNorOffline");
            info.setModel("Offline");
            onDeviceConnected(new DemoDeviceInfo(info));
        } else if (isWireMode()) {
            // Wire mode begins with the tethering check instead of the list.
            checkWiredNetwork();
        } else if (getIntent().hasExtra("web shared bundle")) {
            // Only on a fresh start: after a recreation the fragment manager restores the viewer
            // it already holds, and adding it again would stack a second one.
            if (savedInstanceState == null) {
                // The shared intent is nested as a parcelable in this activity's intent, and its
                // EXTRA_TEXT holds the page address.
                showSharedPage(((Intent) getIntent().getParcelableExtra("web shared bundle")).getStringExtra(Intent.EXTRA_TEXT));
            }
        } else if (savedInstanceState == null) {
            // Fresh start in cast mode: the device list is shown.
            showHostRequestFragment(true);
            // Pending transactions run now, so getConnectFragment below can find the list that was
            // just added.
            getSupportFragmentManager().executePendingTransactions();
            if (getConnectFragment() != null) {
                getConnectFragment().setListenForDevices(true);
            }
        }
    }

    /**
     * The page that another app handed the start screen (the maker's help), in the web viewer.
     */
    private void showSharedPage(String url) {
        // The viewer reads its start page from the default_url argument.
        Bundle arguments = new Bundle();
        arguments.putString("default_url", url);
        WebViewerFragment viewer = new WebViewerFragment();
        viewer.setArguments(arguments);
        // Added through the platform fragment manager, which is the one onBackPressed searches for
        // the function container.
        getFragmentManager().beginTransaction().add(R.id.hub_function_container, viewer).commit();
    }

    private boolean isWireMode() {
        // A missing extra counts as 0, so only an explicit 4 selects wire mode.
        return getIntent().getIntExtra("com.teltetix.iezvu.mode_selection", 0) == 4;
    }

    private void checkWiredNetwork() {
        // A fresh checker for each check; the callback gets both the activity and the checker it
        // reports on.
        ConnectionChecker checker = new ConnectionChecker();
        checker.checkConnection(this, new TetheringFlowCallback(this, checker));
    }

    /**
     * The device stopped showing this phone's casting (another took its place): the user is told.
     */
    private final DisplayApi.DisplayListener projectorListener = new DisplayApi.DisplayListener() {
        @Override
        public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
            // The alert is built and shown on the UI thread, whatever thread the display API calls
            // from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PausedByProjectorAlert alert = new PausedByProjectorAlert();
                    Bundle args = new Bundle();
                    // The alert reads its text and its icon from these argument keys.
                    args.putString("message", getString(R.string.message_casting_stopped_by_projector));
                    args.putInt("icon", android.R.drawable.ic_dialog_info);
                    alert.setArguments(args);
                    alert.show(getFragmentManager(), "pausedByProjectorAlert");
                }
            });
        }

        // The other display events need no action from the hub.
        @Override
        public void positionDidChange(DisplayApi displayApi, int currentPosition, int maxPosition) {
        }

        @Override
        public void remoteRequestToStartDisplaying(DisplayApi displayApi, int width, int height) {
        }

        @Override
        public void remoteRequestToDisconnect(DisplayApi displayApi) {
        }

        @Override
        public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {
        }
    };

    @Override
    protected void onPause() {
        // Removed here and added back in onResume, so the stop alert only shows while the hub is
        // in front.
        DeviceManager.getInstance().getApiManager().removeDisplayListener(projectorListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceManager.getInstance().getApiManager().addDisplayListener(projectorListener);
        // Only in wire mode; the flag is cleared after the check, so later resumes don't run it
        // again.
        if (skipTetheringCheck && isWireMode()) {
            checkWiredNetwork();
            skipTetheringCheck = false;
        }
    }

    void showProgressDialog() {
        // Any earlier dialog is dismissed first, so at most one progress dialog is held.
        dismissProgressDialog();
        progressDialog = CustomProgressDialog.createSimple(this);
    }

    void dismissProgressDialog() {
        // Does nothing when no dialog is held, and the field is cleared, so a second call does
        // nothing either.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onTetheringStarted() {
        skipTetheringCheck = true;
    }

    /**
     * Without the cable's network the wire mode has nothing to show.
     */
    @Override
    public void onDialogCancelled() {
        finish();
    }

    /**
     * USB mirroring is started by the computer's side (initadbmirror); the prompt shows how.
     */
    @Override
    public void onUsbMirrorRequested() {
        startActivity(new Intent(this, ConnectGuideActivity.class));
    }

    /**
     * Creates the tile's function and lets it open in the hub; its use is counted for the device.
     * A function with a button of its own (cloud storage: its list of storages) takes a tile's tap.
     */
    private void openService(ServiceBitmask.Service2 service, boolean tapped) {
        // The screen-mirroring tile has no function of its own: it opens the mirroring settings.
        if (service == ServiceBitmask.Service2.SERVICE_SCREENCAST) {
            // Both flags are false and no extra argument is passed; the dialog's switches come
            // back to this activity, which is passed as its listener.
            new ScreenCastConfigDialog(false, false, this, null).show(getSupportFragmentManager(), "screencast_config");
            return;
        }
        // A service without a function class has nothing to open, so its tile does nothing.
        if (service.getFunctionClass() == null) {
            return;
        }
        // The tracker supplies the function object for the class; it becomes currentFunction even
        // when a button function takes the tap below.
        currentFunction = UsageTracker.getServiceFunc(service.getFunctionClass());
        functionStartTime = System.currentTimeMillis();
        // Use counts are kept per device name.
        currentFunction.saveUsedCount(this, currentDevice.getName());
        // Only a tap goes to the button handler; a reopen from showServices's service bit (tapped
        // is false) invokes the function directly.
        if (tapped && currentFunction instanceof ServiceButtonListener) {
            Bundle bundle = new Bundle();
            // The button handler gets the connection state under the base activity's key.
            bundle.putSerializable(CONNECTION_STATE_ID_KEY, connectionState);
            ((ServiceButtonListener) currentFunction).onButtonClicked(this, currentDevice, bundle, currentDevice.getName());
            return;
        }
        // The function shows in the hub's function container, with an empty argument bundle.
        currentFunction.invokeFunction(this, R.id.hub_function_container, currentDevice, new Bundle(), currentDevice.getName());
    }

    @Override
    protected void onDestroy() {
        if (currentFunction != null) {
            // Only the last function opened has its time saved, using the start time recorded in
            // openService.
            currentFunction.saveUsedTime(this, functionStartTime, currentDevice.getName());
        }
        super.onDestroy();
    }

    /**
     * Posted, so that the services are read once the connect step has made the device current.
     */
    @Override
    public void onSuccess() {
        findViewById(R.id.hub_services).post(new Runnable() {
            @Override
            public void run() {
                showServices();
                // The device checks run after the tiles are shown, and they act only for the app's
                // own device type.
                checkDevice(currentDevice);
                // A wizard that is still running receives the controller now that the connection
                // exists.
                if (setupWizard.isWizardActive()) {
                    setupWizard.onControllerReady(deviceConnection);
                }
            }
        });
    }

    @Override
    public void onQrToggled(boolean checked) {
        // The list is dismissed, then the wizard's state follows the QR toggle.
        dismissConnectFragment();
        setupWizard.restoreState(checked);
    }

    /**
     * The wizard's search reports from the finder's thread.
     */
    @Override
    public void onDeviceSelected(final DeviceInfo deviceInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The wizard's device goes down the same connect path as a device connected any
                // other way.
                onDeviceConnected(deviceInfo);
            }
        });
    }

    /**
     * A wired device needs no set-up: the wizard ends, and the list finds it.
     */
    @Override
    public void onDeviceTypeChosen(SetupWizard.DeviceType deviceType) {
        setupWizard.resetSetup();
    }

    /**
     * The wizard is gone: without a device connected, the list comes back.
     */
    @Override
    public void onSetupReset() {
        showHostRequestFragment(true);
    }

    /**
     * Nothing needs undoing when the wizard is cancelled.
     */
    @Override
    public void onCancelled() {
    }

    private void sendToScreenCast(String action) {
        // Each command is a suffix on the service's common action prefix; startService delivers it
        // whether or not the service is already running.
        startService(new Intent(this, ScreenCastService.class).setAction("com.teltetix.ezdisplay.service." + action));
    }

    /**
     * The mirroring settings' switch: the screen-cast service asks the device and the user, then
     * mirrors the screen; a running mirror (the switch shows that it started) is not asked for
     * again.
     */
    @Override
    public void setMirrorEnabled(boolean enabled) {
        // Turning the switch off always sends stopmirror; turning it on sends initmirror only when
        // neither H.264 streaming nor capture is running, so switching on while capture runs sends
        // nothing.
        if (!enabled || !(DeviceManager.getInstance().getApiManager().isH264Streaming() || ScreenCastService.isCapturing())) {
            sendToScreenCast(enabled ? "initmirror" : "stopmirror");
        }
    }

    @Override
    public void setMicEnabled(boolean enabled) {
        sendToScreenCast(enabled ? "enablemicrecording" : "disablemicrecording");
    }

    /**
     * The device's sound goes to the host's Bluetooth device while the switch is on.
     */
    @Override
    public void setAudioEnabled(boolean enabled) {
        if (enabled) {
            // The profile proxy is bound first, then the audio connection starts asynchronously.
            bluetoothAudio.bindProfileProxy(this);
            bluetoothAudio.connectAudioAsync();
        } else {
            // The off path goes through the same helper that the on path used.
            bluetoothAudio.connectCurrentDevice();
        }
    }

    @Override
    public void confirmEzMirrorStop() {
        // The stop confirmation takes the switch's off path, which always sends stopmirror.
        setMirrorEnabled(false);
    }

    @Override
    public void register(ItemListener itemListener) {
        // Duplicates are not checked: a list registered twice is told twice.
        cameraLists.add(itemListener);
    }

    @Override
    public void unregister(ItemListener itemListener) {
        // Removes one occurrence; a listener that was never registered is ignored.
        cameraLists.remove(itemListener);
    }

    private void showOverFunction(androidx.fragment.app.Fragment fragment) {
        // Placed on the support manager's back stack, so Back pops it; onBackPressed checks this
        // stack before it detaches a tile's screen.
        getSupportFragmentManager().beginTransaction().add(R.id.hub_function_container, fragment).addToBackStack(null).commit();
    }

    /**
     * The camera list's search button.
     */
    @Override
    public void onDisconnect3() {
        // The search opens over the current screen, and Back removes it.
        showOverFunction(new IpCamSearchFragment());
    }

    /**
     * A camera that the search signed in to, under the name that the user gave it.
     */
    @Override
    public void onItemUpdated(String macaddr, CameraInfo cameraInfo) {
        // Iterates over a copy, so a list that registers or unregisters while it handles the
        // update does not disturb the loop.
        for (ItemListener list : new ArrayList<>(cameraLists)) {
            list.onItemUpdated(macaddr, cameraInfo);
        }
    }

    /**
     * A camera picked in the list.
     */
    @Override
    public void onItemAdded(CameraInfo cameraInfo) {
        // The camera's stream address goes to the surveillance screen, which opens over the list.
        showOverFunction(new IpCamSurveillanceFragment(cameraInfo.getStreamUri()));
    }

    @Override
    public void onBackPressed() {
        // A tile's screen that goes back by itself (a folder up) takes the press first.
        Fragment function = getFragmentManager().findFragmentById(R.id.hub_function_container);
        if (function instanceof BackPressHandler && ((BackPressHandler) function).onBackPressed()) {
            return;
        }
        // The wizard gets the press next, and it stops here when the wizard reports that it
        // handled it.
        if (setupWizard.onBackPressed()) {
            return;
        }
        // Otherwise a tile's screen goes (once nothing is open over it), and the tiles show; tapped
        // again, the tile attaches it.
        Fragment shown = currentFunction == null ? null : currentFunction.getFragment(getFragmentManager());
        // Both managers' back stacks must be empty, so anything opened over the tile closes first;
        // a screen that is already detached falls through to the default Back.
        if (shown != null && !shown.isDetached() && getFragmentManager().getBackStackEntryCount() == 0
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Detaching keeps the fragment in the manager; only its view goes.
            getFragmentManager().beginTransaction().detach(shown).commit();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The app's own device: its theme comes from the device, and a newer firmware that the maker's
     * server has for it is offered.
     */
    private void checkDevice(DeviceInfo device) {
        // Other devices get neither the theme fetch nor the firmware offer.
        if (!(device instanceof PigeonDeviceInfo)) {
            return;
        }
        HttpRequestTask theme = new HttpRequestTask();
        theme.setCallback(new ThemeDataCallback(this));
        // Both fetches run on the shared thread pool, so they proceed in parallel rather than
        // waiting behind the default serial executor.
        theme.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MiteNorUrls.getThemeUrl(device));

        // The device's current firmware version, which is compared with the server's offer.
        final String firmware = device.getParameter("srcvers");
        HttpRequestTask newest = new HttpRequestTask();
        newest.setCallback(new HttpRequestTask.FetchCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject offer = new JSONObject(response);
                    // The offer must be newer than the device's own version, and an activity that
                    // is finishing by the time the response arrives shows no dialog.
                    if (DeviceSupportChecker.isNewerVersion(offer.getString("version"), firmware) && !isFinishing()) {
                        // The dialog task gets the current version, the offered version and the
                        // download address.
                        new OtaUpdateDialogTask(IEzVuActivity.this, firmware, offer.getString("version"), offer.getString("url")).run();
                    }
                } catch (JSONException e) {
                    // The server offers no firmware for this device.
                }
            }

            @Override
            public void onFailure() {
            }
        });
        newest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MiteNorUrls.getFirmwareUrl(this, device));
    }

    /**
     * Fetches the offered firmware into the app's files ("firmware", under the file's own name)
     * and says when it is there.
     */
    public void downloadFirmware(final String url) {
        // Runs on a pool thread, because opening the URL and copying the data both block.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File folder = new File(getFilesDir(), "firmware");
                // The name is the URL's last path segment, so a URL ending in /fw/image.bin is
                // saved as firmware/image.bin; a URL without a slash uses its whole text, since
                // lastIndexOf gives -1 and adding 1 makes 0.
                File file = new File(folder, url.substring(url.lastIndexOf('/') + 1));
                boolean done;
                // Both streams are closed by try-with-resources, the output before the input.
                try (InputStream in = new URL(url).openStream()) {
                    // Created once the stream is open; mkdirs leaves a folder that already exists
                    // as it is.
                    folder.mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        HttpClient2.copyStream(in, out);
                    }
                    done = true;
                } catch (IOException e) {
                    // Any I/O failure, whether in opening, creating or copying, leads to the
                    // failure message.
                    done = false;
                }
                final int message = done ? R.string.text_fw_downloaded : R.string.text_fw_download_failed;
                // Toasts need the UI thread, so the result is posted back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(IEzVuActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * The device's control channel closed (the device went away): its tiles go, and the list comes
     * back to pick a device again (the same one too, once it is back).
     */
    @Override
    public void onDisconnect2(int code, String reason) {
        // All view and state changes run on the UI thread, whatever thread reports the close.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The tiles are cleared and the grid is redrawn together, keeping the adapter and
                // the list in step.
                services.clear();
                serviceAdapter.notifyDataSetChanged();
                // The state, its code 0 and the menu icon are reset to disconnected together.
                connectionState = ConnectionState.DISCONNECTED;
                setConnectionStateCode(0);
                updateMenuIcon(connectionState);
                disconnectDevice();
                // As at the start, the demo device is the current one until another is picked; the
                // label, which reads the saved name, follows it.
                saveDeviceName(DemoDeviceInfo.getInstance().getName());
                DeviceManager.getInstance().selectDevice(DemoDeviceInfo.getInstance());
                // The list comes back with false, unlike the true used on a fresh start or by the
                // toolbar arrow.
                showHostRequestFragment(false);
            }
        });
    }

    /**
     * The connected device's services, as its controller tells them, in the registry's order.
     */
    private void showServices() {
        // Rebuilt from scratch on each connection, so an earlier device's tiles never linger.
        services.clear();
        // Without a connection the map is null, the list stays empty and the grid shows no tiles.
        HashMap deviceServices = deviceConnection == null ? null : deviceConnection.getServices(currentDevice);
        if (deviceServices != null) {
            // Iterating the registry rather than the map keeps the tile order fixed, so the same
            // services always appear in registry order whatever order the map holds them in.
            for (ServiceBitmask.Service2 service : ServiceBitmask.values()) {
                // Services with an icon resource of 0 are left out, so only services that have a
                // tile picture appear.
                if (deviceServices.containsKey(service) && service.getIconResId() != 0) {
                    services.add(service);
                }
            }
        }
        serviceAdapter.notifyDataSetChanged();
        updateConnectionView();
        // A function that reopens the hub for one service (as cloud storage does) names its bit.
        int serviceBit = getIntent().getIntExtra("mitenor.servicebit.ezcastactivity.bundle", 0);
        // fromValue gives null for a bit that the registry doesn't list.
        ServiceBitmask.Service2 service = ServiceBitmask.fromValue(serviceBit);
        // A bit of 0, meaning the extra is missing, opens nothing, and once a function exists,
        // later connections don't reopen it.
        if (serviceBit != 0 && service != null && currentFunction == null) {
            openService(service, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_arrow) {
            // The toolbar arrow brings the device list back over the hub.
            showHostRequestFragment(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public TextView getSsidView() {
        // Looked up again on every call, from the hub's layout.
        return (TextView) findViewById(R.id.hub_ssid);
    }

    @Override
    public TextView getDeviceNameView() {
        return (TextView) findViewById(R.id.hub_device_name);
    }

    /**
     * The list gives the action bar back to the hub when it goes.
     */
    @Override
    protected void updateConnectionView() {
        // Setting the toolbar again rebinds the action bar, and invalidating the menu makes
        // onCreateOptionsMenu run again.
        setSupportActionBar((Toolbar) findViewById(R.id.hub_toolbar));
        invalidateOptionsMenu();
    }

    /**
     * Grid adapter that reads the outer services list as it is; positions serve as ids, so ids
     * change whenever the list is rebuilt.
     */
    private class ServiceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public ServiceBitmask.Service2 getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when the grid offers one and inflates a tile otherwise; the
            // icon and name are set every time, because a recycled view still shows its previous
            // tile.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(IEzVuActivity.this).inflate(R.layout.hub_service_item, parent, false);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(getItem(position).getIconResId());
            ((TextView) view.findViewById(R.id.name)).setText(getItem(position).getTextResId());
            return view;
        }
    }
}
