/*
 * Keeps one gateway for the connected device as a process-wide instance, built over a session that
 * SessionPool gives out for the device's address. Requests go out as typed messages through send.
 * The device's replies arrive in onControlMessage, which updates the cached description or OTA
 * configuration and then tells listeners. Device and connection events reach GatewayListeners
 * through the main looper, while OTA listeners are called at once and dropped after one answer.
 * connect must run before getInstance returns anything, and release hands the session back and
 * clears the instance.
 */
package account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.falcon.Falcon;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.service.ServiceBitmask;
import model.BluetoothDeviceInfo;
import ota.OtaConfig;
import session.ProjectorSession;
import session.SessionPool;

/**
 * The control channel of the connected device, over the session that its APIs share: what the
 * device offers (its services, whether it runs host control, whether this phone is its host,
 * its Bluetooth sound), its OTA configuration, and the requests of other phones to display,
 * which the host answers. README, "Device sessions", lists its messages.
 */
public class HostControlGateway implements ProjectorSession.ControlListener, ProjectorSession.ConnectionListener {
    private static final String TAG = "HostControlGateway";
    /**
     * Set only by connect and cleared only by release of the same gateway, and both do this under
     * the class lock.
     */
    private static HostControlGateway instance;

    public interface GatewayListener {
        void onServiceReady();

        void onAskRequestStream(String hostname, String ip, RequestAnswerSender answerSender);

        void onRequestStreamAnswered(String answer);

        void onDisconnect2(int status, String reason);
    }

    public interface RequestAnswerSender {
        void sendAnswerRequestStream(String answer);
    }

    public interface OtaConfigListener {
        void onOtaConfigReceived(String otaConfig);
    }

    private final ProjectorSession session;
    /**
     * Copy-on-write lists, so a loop on the main thread walks a snapshot while listeners are added
     * from another thread.
     */
    private final List<GatewayListener> listeners = new CopyOnWriteArrayList<>();
    private final List<OtaConfigListener> otaListeners = new CopyOnWriteArrayList<>();
    /**
     * Takes the asks flagged fullscreen in place of the other listeners; while it is null, every
     * ask goes to them.
     */
    private GatewayListener fullScreenListener;
    private String role = "";
    private boolean host;
    /**
     * Holds the services named by the last description, keyed by service with its key as the
     * value; it is null until a description arrives.
     */
    private HashMap serviceProperties;
    private BluetoothDeviceInfo bluetoothDevice;
    private OtaConfig otaConfig;

    /**
     * Both listeners added here are removed only in release, which also hands the session back to
     * the pool.
     */
    private HostControlGateway(DeviceInfo deviceInfo) {
        session = SessionPool.obtain(deviceInfo.getIpAddress(),
                new Falcon.ProjectorInfo(deviceInfo.getIpAddress(), Falcon.DISPLAY_PORT, deviceInfo.getName(), null));
        session.addControlListener(this);
        session.addConnectionListener(this);
    }

    /**
     * The gateway of the connected device, or null while none is connected.
     */
    public static synchronized HostControlGateway getInstance() {
        return instance;
    }

    /**
     * Opens the gateway of a device, in place of the one before.
     */
    public static synchronized HostControlGateway connect(DeviceInfo deviceInfo, Context context) {
        // The old gateway releases its session and clears its listeners before the new one is
        // built. Its release takes the class lock, which this method already holds.
        if (instance != null) {
            instance.release();
        }
        instance = new HostControlGateway(deviceInfo);
        return instance;
    }

    public void addListener(GatewayListener listener) {
        listeners.add(listener);
    }

    /**
     * Who is asked when another phone wants the full screen.
     */
    public void setFullScreenListener(GatewayListener listener) {
        fullScreenListener = listener;
    }

    /**
     * namesAndValues alternate name and value, as in send("wifi_ap", "ssid", ssid, "password",
     * password). A failed write is only logged, so no caller learns that its request did not go
     * out.
     */
    private void send(String type, Object... namesAndValues) {
        try {
            session.send(ProjectorSession.message(type, namesAndValues));
        } catch (IOException e) {
            Log.w(TAG, type + " not sent: " + e);
        }
    }

    /**
     * Asks the device what it offers; onServiceReady follows its answer.
     */
    public void startRequestStreamAndDeviceDescription() {
        send("describe");
    }

    public HashMap getServiceProperties() {
        return serviceProperties;
    }

    /**
     * "host" when the device runs host control (its host phone lets the others display, and they
     * give its passcode), "" before the device said or where it doesn't.
     */
    public String getRole() {
        return role;
    }

    /**
     * Whether this phone is the device's host, as the device said.
     */
    public boolean isHost() {
        return host;
    }

    public BluetoothDeviceInfo getBluetoothDevice() {
        return bluetoothDevice;
    }

    public OtaConfig getOtaConfig() {
        return otaConfig;
    }

    public void addOtaListener(OtaConfigListener listener) {
        otaListeners.add(listener);
    }

    public void fetchOtaConfig() {
        send("ota_config");
    }

    public void requestOtaConfig(OtaConfigListener listener) {
        addOtaListener(listener);
        fetchOtaConfig();
    }

    /**
     * Asks the host to let this phone display; the answer comes to onRequestStreamAnswered.
     */
    public void requestStream() {
        send("request_stream");
    }

    public void cancelRequestStream() {
        send("cancel_request_stream");
    }

    /**
     * Has the device drop every other phone.
     */
    public void disconnectAll() {
        send("disconnect_all");
    }

    public void increaseAudioLatency() {
        send("audio_latency", "delta", 1);
    }

    public void decreaseAudioLatency() {
        send("audio_latency", "delta", -1);
    }

    /**
     * Tells the device to join the phone's hotspot.
     */
    public void joinHotspot(String ssid, String password) {
        send("wifi_ap", "ssid", ssid, "password", password);
    }

    /**
     * The registry's services among the values that the device names (a value may be more than
     * one bit).
     */
    private static HashMap services(org.json.JSONArray values) {
        // optInt reads a non-number as 0, which goes to fromValue like any other value. Values
        // with no registered service are skipped, a repeated value keeps one entry, and a null
        // array gives an empty map.
        HashMap services = new HashMap();
        for (int i = 0; values != null && i < values.length(); i++) {
            ServiceBitmask.Service2 service = ServiceBitmask.fromValue(values.optInt(i));
            if (service != null) {
                services.put(service, service.getKey());
            }
        }
        return services;
    }

    @Override
    public void onControlMessage(ProjectorSession projectorSession, org.json.JSONObject message) {
        // A message with no type reads as "" and, like any type not handled below, changes
        // nothing.
        switch (message.optString("type")) {
            case "description":
                // All fields are set before onServiceReady is posted, so listeners read the new
                // values. A missing role or host reads as "" and false, which resets them.
                role = message.optString("role");
                host = message.optBoolean("host");
                serviceProperties = services(message.optJSONArray("services"));
                // Without a bluetooth entry, the earlier device info stays.
                if (message.has("bluetooth")) {
                    bluetoothDevice = new Gson().fromJson(message.optJSONObject("bluetooth").toString(), BluetoothDeviceInfo.class);
                }
                onScreenThread(() -> {
                    for (GatewayListener listener : listeners) {
                        listener.onServiceReady();
                    }
                });
                break;
            case "ota_config":
                // A missing config still parses, from "{}", to an OtaConfig with default fields,
                // and listeners get the same text that was parsed.
                String config = message.optJSONObject("config") == null ? "{}" : message.optJSONObject("config").toString();
                otaConfig = new Gson().fromJson(config, OtaConfig.class);
                // These listeners are called on the session's thread, not posted. All of them are
                // cleared after one answer, so requestOtaConfig's listener hears only the next
                // config.
                for (OtaConfigListener listener : otaListeners) {
                    listener.onOtaConfigReceived(config);
                }
                otaListeners.clear();
                break;
            case "ask_request_stream":
                // The sender keeps the asking phone's address, so an answer given later, from a
                // dialog for instance, sends answer_request_stream with this ip and the answer as
                // given.
                final String requester = message.optString("ip");
                RequestAnswerSender sender = new RequestAnswerSender() {
                    @Override
                    public void sendAnswerRequestStream(String answer) {
                        send("answer_request_stream", "ip", requester, "answer", answer);
                    }
                };
                onScreenThread(() -> {
                    // The flag and the field are checked on the main thread when the post runs. A
                    // fullscreen ask goes to the full-screen listener alone, and any other ask
                    // goes to all listeners.
                    if (message.optBoolean("fullscreen") && fullScreenListener != null) {
                        fullScreenListener.onAskRequestStream(message.optString("hostname"), requester, sender);
                    } else {
                        for (GatewayListener listener : listeners) {
                            listener.onAskRequestStream(message.optString("hostname"), requester, sender);
                        }
                    }
                });
                break;
            case "request_stream_answered":
                onScreenThread(() -> {
                    // The answer goes to every listener and then to the full-screen one, so a
                    // listener registered both ways hears it twice.
                    for (GatewayListener listener : listeners) {
                        listener.onRequestStreamAnswered(message.optString("answer"));
                    }
                    if (fullScreenListener != null) {
                        fullScreenListener.onRequestStreamAnswered(message.optString("answer"));
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionError(ProjectorSession projectorSession, Exception exception) {
        onScreenThread(() -> {
            for (GatewayListener listener : listeners) {
                // Every connection error is reported with status -1; a null exception message
                // becomes the text "null".
                listener.onDisconnect2(-1, String.valueOf(exception.getMessage()));
            }
        });
    }

    /**
     * The listeners (screens, their dialogs and toasts) hear the device on the screen's thread,
     * not on the session's.
     */
    private static void onScreenThread(Runnable call) {
        // Each call posts a new message, so listeners run after the calling method has returned,
        // in the order the posts were made.
        new Handler(Looper.getMainLooper()).post(call);
    }

    /**
     * Closes this gateway; getInstance gives null until the next connect.
     */
    public void release() {
        // The session goes back to SessionPool and the gateway listeners are dropped, while
        // otaListeners and the full-screen listener are kept.
        session.removeControlListener(this);
        session.removeConnectionListener(this);
        SessionPool.release(session);
        listeners.clear();
        synchronized (HostControlGateway.class) {
            // A gateway released after a newer connect leaves the newer instance in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
