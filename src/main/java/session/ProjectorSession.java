/*
 * Keeps one TCP connection to a device and frames every message as a JSON header plus a byte
 * payload. The constructor starts a reader thread that connects, opens the latch that senders wait
 * on, and then reads messages in a loop, dispatching each by its "type" to the listener lists.
 * Sends run on the callers' threads, which wait up to five seconds for the connection and share
 * the output stream under a lock. A display request gets its answer through a queue that the
 * reader fills. ProjectorSessionListeners hear on the main thread; the other listeners run on the
 * reader thread.
 */
package session;

import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltetix.falcon.Falcon;
import com.teltetix.iezvu.ProjectorSessionListener;
import com.teltetix.iezvu.ServiceState;
import com.teltetix.iezvu.ServiceType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import app.network.HttpClient2;

/**
 * One connection to a device's session port. Every message, either way, is a JSON header and a
 * payload, each after its length as a 4-byte big-endian number (README, "Device sessions"). The
 * session connects on its own thread and then reads what the device sends, handing it to the
 * listeners on that thread.
 */
public class ProjectorSession {
    private static final String TAG = "ProjectorSession";
    /**
     * Used both for the TCP connect and for how long a sender waits on the latch before giving up.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * How long requestToDisplay waits for a "display_response" before treating the request as
     * denied.
     */
    private static final int ANSWER_TIMEOUT_MS = 5000;

    public enum DisplayResponse {
        ALLOW,
        DENY
    }

    public interface ConnectionListener {
        void onConnectionError(ProjectorSession session, Exception exception);
    }

    /**
     * What the device asks of the phone.
     */
    public interface RemoteListener {
        void onDisconnectRequested(ProjectorSession session);

        void onStartDisplayRequested(ProjectorSession session, int width, int height);

        void onPositionChanged(ProjectorSession session, int currentTime, int maxTime);

        void onStopDisplayRequested(ProjectorSession session);
    }

    /**
     * What the device's player reports: its state ("playing", "paused", "stopped", with "cause"
     * "user" or "remote"), time, duration, and errors.
     */
    public interface MediaListener {
        void onMediaEvent(ProjectorSession session, JSONObject event);
    }

    /**
     * Every other message of the device, such as those of its control channel.
     */
    public interface ControlListener {
        void onControlMessage(ProjectorSession session, JSONObject message);
    }

    private final Falcon.ProjectorInfo projectorInfo;
    /**
     * Copy-on-write lists let listeners be added or removed from any thread while the reader
     * thread loops over them; each loop sees the list as it was when the loop began.
     */
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<RemoteListener> remoteListeners = new CopyOnWriteArrayList<>();
    private final List<MediaListener> mediaListeners = new CopyOnWriteArrayList<>();
    private final List<ControlListener> controlListeners = new CopyOnWriteArrayList<>();
    private final List<ProjectorSessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the reader thread and read on others, hence volatile.
     */
    private volatile ServiceType currentServiceType;
    /**
     * Carries "display_response" headers from the reader thread to the thread waiting in
     * requestToDisplay.
     */
    private final LinkedBlockingQueue<JSONObject> displayAnswers = new LinkedBlockingQueue<>();
    /**
     * Opens once: either when the connection is up or when the reader ends. Senders and
     * awaitLocalAddress wait on it.
     */
    private final CountDownLatch opened = new CountDownLatch(1);
    /**
     * Set only after connect succeeds, so null means the session has not connected, or never did.
     */
    private volatile Socket socket;
    /**
     * Assigned before the latch opens, so a sender that gets past the latch sees it. It stays null
     * when connecting failed.
     */
    private DataOutputStream out;
    private IOException failure;
    /**
     * The last JPEG payload, kept so resendLastImage can send it again.
     */
    private byte[] lastImage;

    public ProjectorSession(Falcon.ProjectorInfo projectorInfo) {
        this.projectorInfo = projectorInfo;
        // The connection attempt starts at once, so messages can go out as soon as the latch
        // opens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readAll();
            }
        }, "ProjectorSession " + projectorInfo.getAddress().getHostAddress()).start();
    }

    /**
     * Whether the connection to the device broke.
     */
    public boolean hasFailed() {
        return failure != null;
    }

    public Falcon.ProjectorInfo getProjectorInfo() {
        return projectorInfo;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void addRemoteListener(RemoteListener listener) {
        remoteListeners.add(listener);
    }

    public void removeRemoteListener(RemoteListener listener) {
        remoteListeners.remove(listener);
    }

    public void addMediaListener(MediaListener listener) {
        mediaListeners.add(listener);
    }

    public void removeMediaListener(MediaListener listener) {
        mediaListeners.remove(listener);
    }

    public void addControlListener(ControlListener listener) {
        controlListeners.add(listener);
    }

    public void removeControlListener(ControlListener listener) {
        controlListeners.remove(listener);
    }

    public void addListener(ProjectorSessionListener listener) {
        sessionListeners.add(listener);
    }

    public void removeListener(ProjectorSessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Runs for the whole life of the session on its own thread. It connects, reports ready, then
     * reads until the stream ends, the data is bad or the socket is closed.
     */
    private void readAll() {
        try {
            Socket connection = new Socket();
            // Waits at most CONNECT_TIMEOUT_MS. A timeout or a refusal lands in the catch below
            // with socket still null.
            connection.connect(new InetSocketAddress(projectorInfo.getAddress(), projectorInfo.getPort()), CONNECT_TIMEOUT_MS);
            socket = connection;
            out = new DataOutputStream(connection.getOutputStream());
            // Opening the latch only after out is set is what releases the senders waiting in
            // send.
            opened.countDown();
            tellSessionListeners(new SessionReport() {
                @Override
                public void to(ProjectorSessionListener listener) {
                    listener.onSessionReady(ProjectorSession.this);
                }
            });
            DataInputStream in = new DataInputStream(connection.getInputStream());
            while (true) {
                // Every message must start with a header that parses as a JSON object. One that
                // doesn't ends the session as a failure.
                JSONObject header = new JSONObject(new String(readBlock(in), StandardCharsets.UTF_8));
                // The payload is read only so the next read starts at the next header; listeners
                // get just the header.
                readBlock(in);
                // Listeners run on this thread, so a slow listener holds up reading the next
                // message.
                onMessage(header);
            }
        } catch (IOException | JSONException e) {
            // A socket closed by close() also ends the read with an exception, but that deliberate
            // close is not reported. A failed connect (socket still null) or a broken stream is.
            if (socket == null || !socket.isClosed()) {
                // A JSON error is wrapped so listeners always receive an IOException.
                failed(e instanceof IOException ? (IOException) e : new IOException(e));
            }
        } finally {
            // Opening the latch on every exit means senders waiting on a connection that failed
            // stop waiting at once and find out is null.
            opened.countDown();
        }
    }

    /**
     * One length-prefixed block of a message (its header or its payload), as either end reads it.
     */
    public static byte[] readBlock(DataInputStream in) throws IOException {
        // The length is read as a 4-byte big-endian number, and an array of exactly that size is
        // filled. readFully waits for all the bytes and throws EOFException if the stream ends
        // first, which later counts as the session being lost.
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    private void failed(final IOException e) {
        // Recorded before anyone is told, so later sends throw this same exception.
        failure = e;
        Log.w(TAG, "session to " + projectorInfo.getAddress() + " failed: " + e);
        // Connection listeners are called directly on the reader thread; session listeners hear on
        // the main thread.
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionError(this, e);
        }
        tellSessionListeners(new SessionReport() {
            @Override
            public void to(ProjectorSessionListener listener) {
                // The device closing the session ends the stream; anything else is an error.
                if (e instanceof EOFException) {
                    listener.onSessionLost(ProjectorSession.this);
                } else {
                    listener.onSessionError(ProjectorSession.this, e);
                }
            }
        });
    }

    private interface SessionReport {
        void to(ProjectorSessionListener listener);
    }

    /**
     * The older remote's listeners hear of the session on the main thread.
     */
    private void tellSessionListeners(final SessionReport report) {
        // Each report is posted on its own and reads sessionListeners only when it runs. Listeners
        // cleared by release in the meantime therefore get nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ProjectorSessionListener listener : sessionListeners) {
                    report.to(listener);
                }
            }
        });
    }

    /**
     * Hands one message from the device to its listeners.
     */
    protected void onMessage(JSONObject header) {
        // A header without "type" gives the empty string, falls to the default case and reaches
        // the control listeners.
        switch (header.optString("type")) {
            case "display_response":
                // Only queued here; the thread waiting in requestToDisplay takes it.
                displayAnswers.offer(header);
                break;
            case "remote_start":
                for (RemoteListener listener : remoteListeners) {
                    listener.onStartDisplayRequested(this, header.optInt("width"), header.optInt("height"));
                }
                break;
            case "remote_stop":
                for (RemoteListener listener : remoteListeners) {
                    listener.onStopDisplayRequested(this);
                }
                break;
            case "remote_disconnect":
                for (RemoteListener listener : remoteListeners) {
                    listener.onDisconnectRequested(this);
                }
                break;
            case "position":
                for (RemoteListener listener : remoteListeners) {
                    listener.onPositionChanged(this, header.optInt("current"), header.optInt("max"));
                }
                break;
            case "service_state":
                // Any state other than "on", including a missing one, counts as OFF.
                onServiceState(ServiceType.fromWireName(header.optString("service")), "on".equals(header.optString("state")) ? ServiceState.ON : ServiceState.OFF);
                break;
            case "media":
                for (MediaListener listener : mediaListeners) {
                    // The whole header is passed on as the event.
                    listener.onMediaEvent(this, header);
                }
                break;
            default:
                for (ControlListener listener : controlListeners) {
                    listener.onControlMessage(this, header);
                }
        }
    }

    /**
     * Sends one message once the session is open; it fails if the session could not open.
     */
    protected void send(JSONObject header, byte[] payload, int offset, int length) throws IOException {
        try {
            // Waits for the reader thread to connect or fail. If neither happens within five
            // seconds, the send fails.
            if (!opened.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IOException("no session to " + projectorInfo.getAddress());
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The latch also opens when connecting failed. Then out is null, and the stored failure is
        // thrown, or a generic error if none was recorded.
        if (out == null) {
            throw failure != null ? failure : new IOException("session closed");
        }
        writeMessage(out, header, payload, offset, length);
    }

    /**
     * One message as either end writes it: the JSON header, then the payload, each after its length.
     */
    public static void writeMessage(DataOutputStream out, JSONObject header, byte[] payload, int offset, int length) throws IOException {
        // Example: the header {"type":"jpeg"} is 15 bytes of UTF-8, so the stream gets 15, those
        // bytes, then the payload length and the payload.
        byte[] head = header.toString().getBytes(StandardCharsets.UTF_8);
        // Locking the stream keeps one message's writes together when several threads send at
        // once, such as a frame worker and a sendLater thread.
        synchronized (out) {
            out.writeInt(head.length);
            out.write(head);
            out.writeInt(length);
            out.write(payload, offset, length);
            out.flush();
        }
    }

    /**
     * Sends a message without payload.
     */
    public void send(JSONObject header) throws IOException {
        // A zero length is still written, because every message carries a payload length.
        send(header, new byte[0], 0, 0);
    }

    /**
     * A checked JSONException is not expected for this fixed key, so it becomes an unchecked
     * error.
     */
    protected static JSONObject message(String type) {
        try {
            return new JSONObject().put("type", type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes alternating names and values, which must come as an even count with String names. For
     * example, message("seek", "time", 42) gives {"type":"seek","time":42}.
     */
    public static JSONObject message(String type, Object... namesAndValues) {
        JSONObject message = message(type);
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                message.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return message;
    }

    /**
     * Asks the device for a place on its screen and waits for the answer; no answer is a denial.
     */
    public DisplayResponse requestToDisplay(int width, int height) {
        try {
            // Drops answers left over from an earlier request that timed out, so this request
            // cannot take a stale one.
            displayAnswers.clear();
            send(message("request_display", "width", width, "height", height));
            JSONObject answer = displayAnswers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // An answer without "allow", or with it false, counts as a denial.
            if (answer != null && answer.optBoolean("allow")) {
                // Runs on the calling thread before ALLOW is returned, so a subclass has stored
                // the grant by the time the caller sees the result.
                onDisplayGranted(answer);
                return DisplayResponse.ALLOW;
            }
        } catch (IOException | InterruptedException e) {
            // A failed send or an interrupted wait also ends as DENY.
            Log.w(TAG, "display request failed: " + e);
        }
        return DisplayResponse.DENY;
    }

    /**
     * A hook for subclasses, called with the accepting answer; it does nothing here.
     */
    protected void onDisplayGranted(JSONObject answer) {
    }

    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies the stream to its end into memory, so the payload length is known before sending.
        HttpClient2.copyStream(in, bytes);
        return bytes.toByteArray();
    }

    public void sendJpegData(InputStream jpeg) throws IOException {
        byte[] image = readAllBytes(jpeg);
        // Kept even if the send below fails, so a later resend tries the same picture.
        lastImage = image;
        send(message("jpeg"), image, 0, image.length);
    }

    /**
     * Sends the last JPEG again, as after the device moved the phone's picture.
     */
    public void resendLastImage() throws IOException {
        byte[] image = lastImage;
        if (image != null) {
            send(message("jpeg"), image, 0, image.length);
        }
    }

    public void sendYuvData(YuvImage image, int flags) throws IOException {
        byte[] data = image.getYuvData();
        // The raw YUV bytes travel as the payload, with the size, format and flags beside them in
        // the header.
        send(message("yuv", "width", image.getWidth(), "height", image.getHeight(), "format", image.getYuvFormat(), "flags", flags), data, 0, data.length);
    }

    public void sendH264Data(byte[] data, int offset, int length) throws IOException {
        send(message("h264"), data, offset, length);
    }

    public void sendAacAudioData(ByteBuffer data, int timestamp) throws IOException {
        // duplicate shares the bytes but has its own position, so the caller's buffer is left as
        // it was. Only the bytes from its position to its limit are sent.
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        send(message("aac", "timestamp", timestamp), bytes, 0, bytes.length);
    }

    public void sendAudioData(InputStream data, int length, int timestamp) throws IOException {
        byte[] bytes = new byte[length];
        // Reads exactly length bytes. A stream that ends sooner throws EOFException, and then
        // nothing is sent.
        new DataInputStream(data).readFully(bytes);
        send(message("audio", "timestamp", timestamp), bytes, 0, length);
    }

    /**
     * The phone's address on the session's connection (the one that the device reaches it at);
     * null before the session is open.
     */
    public InetAddress getLocalAddress() {
        Socket connection = socket;
        return connection == null ? null : connection.getLocalAddress();
    }

    /**
     * The phone's address once the session is open; null where it didn't open in time.
     */
    public InetAddress awaitLocalAddress() throws IOException {
        try {
            // The wait's result is ignored: after a timeout or a failed connect, getLocalAddress
            // simply gives null.
            opened.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return getLocalAddress();
    }

    public void play(String url, String title, long startPosition, String mimeType) throws IOException {
        // Null title and MIME type are sent as empty strings, so both keys are always present in
        // the message.
        send(message("play", "url", url, "title", title == null ? "" : title, "start", startPosition, "mime", mimeType == null ? "" : mimeType));
    }

    /**
     * A media command without values: "pause", "resume" or "stop".
     */
    public void mediaCommand(String command) throws IOException {
        // The command itself becomes the message type.
        send(message(command));
    }

    public void seek(int time) throws IOException {
        send(message("seek", "time", time));
    }

    /**
     * A remote-control request: "key" with its code, or "settings" with 1 to enter and 0 to leave.
     */
    public void sendControl(String name, int value) throws IOException {
        // The name becomes the message type and the number goes under "value". For example,
        // sendControl("settings", 1) sends {"type":"settings","value":1}.
        send(message(name, "value", value));
    }

    public void changeVolume(int delta) throws IOException {
        send(message("volume", "delta", delta));
    }

    /**
     * The device's service that was turned on last (the one that it runs), or null before the
     * device told it.
     */
    public ServiceType getCurrentServiceType() {
        return currentServiceType;
    }

    private void onServiceState(final ServiceType type, final ServiceState state) {
        if (type == null) {
            return;
        }
        // Only an ON report for a different service changes the current one. An OFF report, even
        // for the current service, leaves it unchanged. Example: with DLNA current, "MIRACAST on"
        // sets changed to true; a later "DLNA off" changes nothing.
        final boolean changed = state == ServiceState.ON && type != currentServiceType;
        if (changed) {
            currentServiceType = type;
        }
        // When the service changed, each listener gets onSessionStateChanged first; every report
        // then gives onServiceStateChanged.
        tellSessionListeners(new SessionReport() {
            @Override
            public void to(ProjectorSessionListener listener) {
                if (changed) {
                    listener.onSessionStateChanged(ProjectorSession.this, type);
                }
                listener.onServiceStateChanged(ProjectorSession.this, type, state);
            }
        });
    }

    /**
     * Sends a message off the caller's thread (the older remote asks from its main thread).
     */
    private void sendLater(final JSONObject message) {
        // A new thread for each message, so the caller never waits on the connection or the
        // network. Two messages sent this way may reach the device in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(message);
                } catch (IOException e) {
                    Log.w(TAG, message.optString("type") + " not sent: " + e);
                }
            }
        }).start();
    }

    /**
     * Asks the device to run one of its services; it answers with "service_state".
     */
    private void selectService(ServiceType type) {
        // The service is named on the wire by its wire name, under "name".
        sendLater(message("service", "name", type.getWireName()));
    }

    public void selectMiteNor() {
        selectService(ServiceType.EZ_CAST);
    }

    public void selectDlna() {
        selectService(ServiceType.DLNA);
    }

    public void selectMiracast() {
        selectService(ServiceType.MIRACAST);
    }

    public void selectSettings() {
        selectService(ServiceType.SETTINGS);
    }

    /**
     * Asks the device which service it runs; it answers with "service_state".
     */
    public void queryState() {
        sendLater(message("query_service"));
    }

    /**
     * Lets the session go: no more reports, and the connection closed.
     */
    public void release() {
        // Clearing first means reports already posted to the main thread reach no listener once
        // they run.
        sessionListeners.clear();
        close();
    }

    /**
     * The phone leaves the device: the connection closes.
     */
    public void disconnect() {
        close();
    }

    /**
     * Closing makes the reader thread's blocking read throw. Because the socket is then closed, no
     * failure is reported.
     */
    public void close() {
        Socket connection = socket;
        // Before the connection exists there is nothing to close, and the call just returns.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
    }
}
