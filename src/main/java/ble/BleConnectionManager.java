/*
 * Runs the Bluetooth set-up as one shared instance, in two phases: a timed LE scan, then a GATT
 * link to the chosen device. Every GATT callback is posted to the main looper, so all link state
 * and the queue are read and written on one thread. A link becomes usable only after service
 * discovery and the enabling of notifications. Outgoing JSON-RPC texts wait in a queue that sends
 * one write per completed write, and incoming texts are parsed and routed by message kind.
 */
package ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import setup.ResponseListener;

/**
 * The phone's Bluetooth LE side of the set-up: it scans for the devices around for a while and
 * tells the listener what it finds; with the device picked, it talks JSON-RPC 2.0 with it to give
 * it a Wi-Fi network. Each message is one JSON text in UTF-8: the phone writes it to the set-up
 * service's RPC_IN characteristic, one at a time, and the device sends its own as notifications
 * of RPC_OUT. Requests and notifications from the device go to the handlers set here, and the
 * answers to the phone's requests to the response listener. Callbacks run on the main thread.
 */
public class BleConnectionManager {
    /**
     * The timeout only tells the listener; the scan itself runs until stopScan or release.
     */
    private static final long SCAN_TIME_MS = 10000;
    public static final UUID SETUP_SERVICE = UUID.fromString("6d697465-6e6f-7200-0000-000000000001");
    public static final UUID RPC_IN = UUID.fromString("6d697465-6e6f-7200-0000-000000000002");
    public static final UUID RPC_OUT = UUID.fromString("6d697465-6e6f-7200-0000-000000000003");
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing to it makes the
     * device send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleConnectionManager instance;

    /**
     * GATT callbacks arrive on Bluetooth binder threads, and posting them here keeps every field
     * below on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private DeviceScanListener listener;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // listener is null after release().
            if (listener != null) {
                listener.onScanTimeout();
            }
        }
    };

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rpcIn;
    /**
     * linkReady turns true only after the notification set-up; while it is false, messages wait in
     * outbox.
     */
    private boolean linkReady;
    /**
     * writing is true from writeCharacteristic until onCharacteristicWrite, which keeps to one
     * write in flight.
     */
    private boolean writing;
    private final List<String> outbox = new ArrayList<>();
    private Dispatcher dispatcher = new Dispatcher();
    private ResponseListener responseListener;
    /**
     * Request ids map to method names for the response listener; entries are added per request and
     * never removed here.
     */
    private final HashMap<Object, String> id2Method = new HashMap<>();
    private long lastId;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt link, int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discovery starts on every connect. A disconnect only blocks sending; gatt
                    // and the queue stay as they are.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        link.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        linkReady = false;
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt link, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = link.getService(SETUP_SERVICE);
                    // Without the set-up service the link never becomes ready, and queued messages
                    // stay unsent.
                    if (service == null) {
                        return;
                    }
                    rpcIn = service.getCharacteristic(RPC_IN);
                    BluetoothGattCharacteristic rpcOut = service.getCharacteristic(RPC_OUT);
                    // This only enables delivery on the phone's side; the device starts notifying
                    // once the descriptor below is written.
                    link.setCharacteristicNotification(rpcOut, true);
                    BluetoothGattDescriptor config = rpcOut.getDescriptor(CLIENT_CONFIG);
                    if (config != null) {
                        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        link.writeDescriptor(config);
                    } else {
                        // With no descriptor to write, no onDescriptorWrite will come, so the link
                        // is marked ready here.
                        onLinkReady();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The link is marked ready whatever the write status was.
                    onLinkReady();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Any completed write, successful or not, frees the slot and sends the next
                    // queued text.
                    writing = false;
                    sendNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
            // The value is turned into text on the callback's thread, before posting, so the
            // posted text is the one this notification carried.
            final String text = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receive(text);
                }
            });
        }
    };

    public static synchronized BleConnectionManager getInstance() {
        if (instance == null) {
            // Lazy creation under the class lock gives one manager per process, shared by all
            // screens.
            instance = new BleConnectionManager();
        }
        return instance;
    }

    public void startScan(Activity activity, final DeviceScanListener listener) {
        // Stopping first means a repeated startScan leaves no earlier callback or timeout behind.
        stopScan();
        this.listener = listener;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        // With no adapter or Bluetooth off, the failure is told right away and no timeout is set.
        if (scanner == null) {
            listener.onScanFailed("Bluetooth is off");
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                listener.onDeviceFound(result.getDevice(), result.getRssi());
            }

            @Override
            public void onScanFailed(int errorCode) {
                listener.onScanFailed("Scan failed: " + errorCode);
            }
        };
        scanner.startScan(scanCallback);
        // The timeout counts from the start of this scan.
        handler.postDelayed(timeout, SCAN_TIME_MS);
    }

    public void stopScan() {
        handler.removeCallbacks(timeout);
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        // scanner stays set, but with the callback null a second stopScan stops nothing.
        scanCallback = null;
    }

    public void release() {
        stopScan();
        listener = null;
    }

    /**
     * Links to the device picked; the messages sent before the link is up wait for it.
     */
    public void connect(Context context, BluetoothDevice device) {
        // A new link first closes the old one and drops every queued message, so only messages
        // sent after this call wait for the new link.
        stopWifiSession();
        // autoConnect false asks for a direct connection attempt to this device.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    private void onLinkReady() {
        linkReady = true;
        sendNext();
    }

    /**
     * Asks the device which Wi-Fi networks it can join; it tells them in a
     * "query_supported_wifi_type" notification.
     */
    public void startWifiSession() {
        request("query_supported_wifi_type", null);
    }

    public void stopWifiSession() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // id2Method and lastId are kept, so ids keep rising across links.
        linkReady = false;
        writing = false;
        outbox.clear();
    }

    /**
     * Gives the device the network to join; it tells how that went in a "connection_result"
     * notification.
     */
    public void connectToWifi(android.net.wifi.ScanResult network, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("ssid", network.SSID);
        params.put("password", password);
        // The security member is the scan result's capabilities text as Android reports it, such
        // as "[WPA2-PSK-CCMP][ESS]".
        params.put("security", network.capabilities);
        request("connect_network", params);
    }

    public void resetRpcHandlers() {
        // Every handler registered so far is dropped, so handlers must be set again after this
        // call.
        dispatcher = new Dispatcher();
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        dispatcher.register(requestHandler);
    }

    public void setNotificationHandler(NotificationHandler notificationHandler) {
        dispatcher.register(notificationHandler);
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    private void request(String method, Map<String, Object> params) {
        // Ids start at 1 and rise by one per request: the first call sends id 1, the next id 2.
        Long id = ++lastId;
        id2Method.put(id, method);
        // With no params the request carries no params member.
        JSONRPC2Request request = params == null ? new JSONRPC2Request(method, id) : new JSONRPC2Request(method, params, id);
        send(request.toJSONString());
    }

    private void send(String message) {
        // Even when the link is idle, a message goes through the queue, which keeps the order of
        // sending.
        outbox.add(message);
        sendNext();
    }

    /**
     * One write at a time: the next waits for the device to take the last.
     */
    private void sendNext() {
        // rpcIn is set during discovery, so linkReady being true implies it is there; gatt is null
        // after stopWifiSession.
        if (!linkReady || writing || outbox.isEmpty() || gatt == null) {
            return;
        }
        writing = true;
        // The head of the queue goes out whole, as one characteristic value.
        rpcIn.setValue(outbox.remove(0).getBytes(StandardCharsets.UTF_8));
        gatt.writeCharacteristic(rpcIn);
    }

    private void receive(String text) {
        JSONRPC2Message message;
        try {
            message = JSONRPC2Message.parse(text);
        } catch (JSONRPC2ParseException e) {
            // Text that does not parse as JSON-RPC is dropped without notice.
            return;
        }
        if (message instanceof JSONRPC2Request) {
            JSONRPC2Response response = dispatcher.process((JSONRPC2Request) message, null);
            if (response != null) {
                // The handler's answer goes back through the same queue as the phone's own
                // requests.
                send(response.toJSONString());
            }
        } else if (message instanceof JSONRPC2Notification) {
            dispatcher.process((JSONRPC2Notification) message, null);
        } else if (responseListener != null) {
            responseListener.onResponse((JSONRPC2Response) message, id2Method);
        }
    }
}
