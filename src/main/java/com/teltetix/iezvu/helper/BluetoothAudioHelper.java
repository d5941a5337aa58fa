/*
 * Drives the phone's A2DP link to the host's Bluetooth device and reports the outcome as
 * CastStateEvent posts on the default EventBus. setupAdapter must run first: it stores the default
 * adapter and asks for the A2DP profile proxy, which arrives later in profileListener; until then
 * connectToDevice and disconnectDevice return false. connectAudioAsync, on the main thread, checks
 * system readiness, the current device and session state, the BLUETOOTH_CONNECT permission on API
 * 31 and above, and whether Bluetooth is enabled, then connects by reflection. stateReceiver is
 * registered on connect and unregistered on disconnect, and it turns A2DP state changes into
 * notifications and events.
 */
package com.teltetix.iezvu.helper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import common.BluetoothIntents;
import app.support.NotificationConfig;
import common.CrossBorderConsent;

import com.teltetix.iezvu.app.Application;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import account.DebugHistory;
import account.HostControlGateway;

import device.DeviceManager;

import model.BluetoothDeviceInfo;

import app.config.CastStateEvent;

import logging.LogEntry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class BluetoothAudioHelper {

    private static final String TAG = "BtAudioHelper";

    /**
     * Set only by profileListener when the A2DP proxy connects; stays null until then, and the
     * connect and disconnect paths treat null as failure.
     */
    private BluetoothA2dp a2dpProfile;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Prevents registering stateReceiver twice or unregistering it while it is not registered,
     * which Context would reject.
     */
    private boolean receiverRegistered = false;

    /**
     * Binds the A2DP profile proxy.
     */

    public void bindProfileProxy(Activity context) {
        // Precondition: bluetoothAdapter must already be set, as setupAdapter does just before
        // calling this; the proxy comes back later through profileListener.
        bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
    }

    private boolean connectBluetoothDevice(BluetoothDevice device) {
        BluetoothA2dp profile = this.a2dpProfile;
        if ((profile == null) || (device == null)) {
            return false;
        }

        // Registered before connecting so that the A2DP state broadcast reporting the outcome
        // reaches stateReceiver.
        registerStateReceiver(Application.getAppContext());

        Set<BluetoothDevice> bDevices = bluetoothAdapter.getBondedDevices();

        // Only a bonded device is connected on the profile; an unbonded one is paired instead, and
        // the return value then tells whether bonding started, not whether audio connected.
        if (bDevices.contains(device)) {
            Method connect = null;
            try {
                // The connect method is looked up and invoked by reflection; any exception from
                // lookup, invocation or unboxing the result is printed and the method returns
                // false.
                connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                return (Boolean)connect.invoke(profile, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return device.createBond();
        }
    }

    private boolean disconnectProfile(BluetoothProfile profile, BluetoothDevice device) {
        if ((profile == null) || (device == null)) {
            // Even when the proxy or device is missing, a not-casting event is posted before false
            // is returned.
            CastStateEvent event = new CastStateEvent(false);
            EventBus.getDefault().post(event);
            return false;
        }

        // The receiver is dropped before disconnecting, so the A2DP state change caused by this
        // disconnect is not turned into a failure notification.
        unregisterStateReceiver(Application.getAppContext());
        Method disconnect = null;

        try {
            // Looked up on the proxy's runtime class; the not-casting event is posted only when
            // invocation does not throw, and the invoked method's return value is ignored.
            disconnect = profile.getClass().getMethod("disconnect", BluetoothDevice.class);
            disconnect.invoke(profile, device);
            CastStateEvent event = new CastStateEvent(false);
            EventBus.getDefault().post(event);

            return true;
        } catch (NoSuchMethodException exc) {
            Log.d(TAG, "No disconnect method in the "
                    + profile.getClass().getName()
                    + " class, ignoring request.");
            return false;
        } catch (InvocationTargetException | IllegalAccessException
                exc) {
            Log.d(TAG,
                    "Could not execute method 'disconnect' in profile "
                            + profile.getClass().getName()
                            + ", ignoring request.",
                    exc);
            return false;
        }
    }

    // Current Bluetooth device of the host, or null
    private BluetoothDeviceInfo getCurrentDevice() {
        HostControlGateway gateway = HostControlGateway.getInstance();

        if (gateway == null)
            return null;

        return gateway.getBluetoothDevice();
    }

    /**
     * Receives the proxy requested in bindProfileProxy; only an A2DP proxy is stored, and a
     * service disconnect is only logged, leaving a2dpProfile as it was.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile,
                BluetoothProfile proxy) {

            Log.d(TAG, "connected profile " + profile);

            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "disconnected profile " + profile);
        }
    };


    private void registerStateReceiver(Context context) {
        // The filter lists ACL and A2DP actions, but only the A2DP connection-state change drives
        // events in stateReceiver.
        final IntentFilter theFilter = new IntentFilter();
        /** A2DP */
        theFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        theFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        theFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        theFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        if (!receiverRegistered) {
            context.registerReceiver(this.stateReceiver, theFilter);
            receiverRegistered = true;
        }

    }

    private void unregisterStateReceiver(Context context) {
        if (receiverRegistered) {
            context.unregisterReceiver(this.stateReceiver);
            receiverRegistered = false;
        }
    }


    /**
     * Returns false when there is no gateway or no current device; otherwise returns the result of
     * disconnectDevice for that device.
     */
    public boolean connectCurrentDevice() {

        if (HostControlGateway.getInstance()==null)
            return false;

        BluetoothDeviceInfo deviceInfo = getCurrentDevice();
        if (deviceInfo != null) {

            return disconnectDevice(deviceInfo);


        }

        return false;
    }


    public boolean disconnectDevice(BluetoothDeviceInfo deviceInfo) {
        if (null == bluetoothAdapter)
            return false;

        // getRemoteDevice builds a device from the stored address string and throws
        // IllegalArgumentException for a malformed address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceInfo.getBd_addr());

        return disconnectProfile(a2dpProfile, device);
    }

    public void connectAudioAsync() {
        // Posted to the main looper so the permission request and the enable-Bluetooth activity
        // are started from the main thread even when this is called from another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean isSystemPrepare = CrossBorderConsent.isSystemPrepared(Application.getAppContext());
                final BluetoothDeviceInfo device = getCurrentDevice();
                // Unless a current device exists and both DeviceManager states equal 1, nothing
                // happens and no event is posted.
                if (device != null &&
                        DeviceManager.getInstance().getConnectionState() == 1 &&
                        DeviceManager.getInstance().getSessionState() == 1) {
                    if (isSystemPrepare) {
                        final Activity activity = DeviceManager.getInstance().getActivity();
                        // API 31 and above need the runtime BLUETOOTH_CONNECT permission before
                        // profile calls; denial posts a not-casting event, while older versions go
                        // straight to connectAudio.
                        if (Build.VERSION.SDK_INT >= 31) {
                            Dexter.withActivity(activity)
                                    .withPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                    .withListener(new PermissionListener() {
                                        boolean rationaleShown;

                                        @Override
                                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                                            connectAudio(device, activity);
                                        }

                                        @Override
                                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                                            CastStateEvent event = new CastStateEvent(false);
                                            EventBus.getDefault().post(event);
                                        }

                                        @Override
                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                            if (rationaleShown) return;
                                            // Continuing the token lets the permission request
                                            // proceed without showing any rationale.
                                            permissionToken.continuePermissionRequest();
                                        }
                                    }).check();
                        } else connectAudio(device, activity);
                    } else {
                        // Without system readiness the attempt ends at once with a not-casting
                        // event.
                        CastStateEvent event = new CastStateEvent(false);
                        EventBus.getDefault().post(event);
                    }
                }

            }

            private void connectAudio(BluetoothDeviceInfo device, Activity activity) {
                // If Bluetooth is off, the user is asked to enable it through
                // ActivityResultHelper, and the connection is tried only when that activity
                // returns RESULT_OK; a null activity ends the attempt with no event.
                if (BluetoothAudioHelper.this.isBluetoothEnabled()) {
                    connectToDevice(device);
                } else {
                    if (activity == null) return;
                    Intent enableBtIntent = BluetoothIntents.createEnableIntent(activity);
                    new ActivityResultHelper(activity).startForResult(enableBtIntent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                connectToDevice(device);
                            } else {
                                CastStateEvent event = new CastStateEvent(false);
                                EventBus.getDefault().post(event);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only A2DP connection-state changes act: state 0 posts a not-casting event and state 2 a
     * casting event, each preceded by a debug-history notification when notifications are enabled;
     * other states and the ACL actions are only logged.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "Receive action " + action);
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            } else if ((action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) ||
                    (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED))) {
            } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // Defaults to 0 when the extra is missing, which the branch below treats as
                // disconnected.
                int e = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);

                // disconnected
                if (e == 0) {
                    if (CrossBorderConsent.isNotificationEnabled(context)) {
                        String logStr = new StringBuilder()
                                .append("[Failure]")
                                .append("Bluetooth connection failed")
                                .toString();

                        LogEntry log = new LogEntry(logStr, "Audio being played on your phone");
                        DebugHistory.recordAndNotify(context, log, NotificationConfig.NotificationOption.NOTIFICATION_BT_AUDIO);
                    }

                    CastStateEvent event = new CastStateEvent(false);
                    EventBus.getDefault().post(event);
                }
                else if (e == 2) // connected
                {
                    if (CrossBorderConsent.isNotificationEnabled(context)) {
                        String logStr = new StringBuilder()
                                .append("[Success]")
                                .append("Bluetooth connection successed")
                                .toString();

                        LogEntry log = new LogEntry(logStr, "Sending audio to TV via Bluetooth");
                        DebugHistory.recordAndNotify(context, log, NotificationConfig.NotificationOption.NOTIFICATION_BT_AUDIO);
                    }
                    CastStateEvent event = new CastStateEvent(true);
                    EventBus.getDefault().post(event);
                }
            }
        }

    };

    /**
     * Resolves the stored address to a device and connects it; returns false when setupAdapter
     * found no adapter.
     */
    public boolean connectToDevice(BluetoothDeviceInfo deviceInfo) {
        if (null == bluetoothAdapter)
            return false;

        BluetoothDevice device = bluetoothAdapter
                .getRemoteDevice(deviceInfo.getBd_addr());

        return connectBluetoothDevice(device);
    }

    public boolean setupAdapter(Activity activity) {
        // Check whether the phone has a bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On null the profile proxy is never requested, and connectToDevice, disconnectDevice and
        // isBluetoothEnabled all return false.
        if (bluetoothAdapter == null) {
            return false;

        } else {
            bindProfileProxy(activity);
            return true;
        }
    }

    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }
}
