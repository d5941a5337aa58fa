/*
 * Wraps a ProjectorSession as a remote control that sends keys and settings requests. Sessions
 * come from SessionPool using the device's IP address and projector info, and disconnect hands
 * them back. Each request runs synchronously: listeners hear onRequest, the control is sent, then
 * listeners get onRequestResult with SENT or FAILED. Connection errors from the session reach the
 * listeners through onConnectionError. After disconnect the session is null, so later requests are
 * all reported as FAILED.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.util.Log;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.falcon.Falcon;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import session.ProjectorSession;
import session.SessionPool;

/**
 * The remote control of one of the app's own devices: its keys and its settings screen, sent
 * over the session that the device's APIs share. Each request is reported to the listeners when it
 * is sent and again with its result.
 */
public class MiteNorSession implements ProjectorSession.ConnectionListener {
    private static final String TAG = "MiteNorSession";

    /**
     * These match Android's KeyEvent codes for the D-pad directions, D-pad centre and Back.
     */
    public static final int KEY_UP = 19;
    public static final int KEY_DOWN = 20;
    public static final int KEY_LEFT = 21;
    public static final int KEY_RIGHT = 22;
    public static final int KEY_OK = 23;
    public static final int KEY_BACK = 4;

    /**
     * One thing asked of the device: a key, or entering or leaving its settings.
     */
    public static class SessionRequest {
        private final String name;
        private final int value;

        SessionRequest(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    public enum SessionResult {
        SENT,
        FAILED
    }

    public interface SessionListener {
        void onSessionStarted(MiteNorSession session);

        void onRequest(MiteNorSession session, SessionRequest sessionRequest);

        void onRequestResult(MiteNorSession session, SessionRequest sessionRequest, SessionResult result);

        void onSessionEnded(MiteNorSession session);

        void onSessionError(MiteNorSession session, Exception e);
    }

    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners from inside a callback without
     * breaking the loops below.
     */
    private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This stays null for devices that are not PigeonDeviceInfo, and becomes null again after
     * disconnect.
     */
    private ProjectorSession session;

    /**
     * Only the app's own devices (PigeonDeviceInfo) take a remote control; for any other device the
     * session sends nothing and reports each request as failed.
     */
    public MiteNorSession(DeviceInfo deviceInfo, Activity activity) {
        if (deviceInfo instanceof PigeonDeviceInfo) {
            PigeonDeviceInfo device = (PigeonDeviceInfo) deviceInfo;
            // The pooled session for this address is borrowed and must be handed back through
            // disconnect.
            session = SessionPool.obtain(device.getIpAddress(), device.getProjectorInfo());
            session.addConnectionListener(this);
        }
    }

    /**
     * The remote of a device over a session that the caller holds (the older remote's own).
     */
    public MiteNorSession(ProjectorSession session) {
        this.session = session;
        // The caller's session gets this object as its connection listener too, so its errors
        // reach the listeners here.
        session.addConnectionListener(this);
    }

    public ServiceType getCurrentServiceType() {
        // Returns null when there is no session.
        return session == null ? null : session.getCurrentServiceType();
    }

    public void queryState() {
        if (session != null) {
            session.queryState();
        }
    }

    public Falcon.ProjectorInfo getProjectorInfo() {
        return session == null ? null : session.getProjectorInfo();
    }

    /**
     * A listener already present is ignored. A new listener hears onSessionStarted at once if a
     * session exists, so a listener added late still learns that the session is up.
     */
    public void addListener(SessionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (session != null) {
                listener.onSessionStarted(this);
            }
        }
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnectionError(ProjectorSession projectorSession, Exception exception) {
        for (SessionListener listener : listeners) {
            listener.onSessionError(this, exception);
        }
    }

    /**
     * Everything runs on the caller's thread, and both loops reuse the same SessionRequest object,
     * so listeners can pair a result with its request.
     */
    private void request(String name, int value) {
        SessionRequest request = new SessionRequest(name, value);
        for (SessionListener listener : listeners) {
            listener.onRequest(this, request);
        }
        // FAILED is the default, which covers both a missing session and an IOException from
        // sending.
        SessionResult result = SessionResult.FAILED;
        if (session != null) {
            try {
                session.sendControl(name, value);
                result = SessionResult.SENT;
            } catch (IOException e) {
                Log.w(TAG, name + " failed: " + e);
            }
        }
        for (SessionListener listener : listeners) {
            listener.onRequestResult(this, request, result);
        }
    }

    /**
     * Sends one key: a character's code, -1 for delete, or one of the KEY_ codes.
     */
    public void sendKey(int code) {
        // For example, sendKey(KEY_UP) sends the control "key" with the value 19.
        request("key", code);
    }

    public void sendUp() {
        sendKey(KEY_UP);
    }

    public void sendDown() {
        sendKey(KEY_DOWN);
    }

    public void sendLeft() {
        sendKey(KEY_LEFT);
    }

    public void sendRight() {
        sendKey(KEY_RIGHT);
    }

    public void sendOk() {
        sendKey(KEY_OK);
    }

    public void sendBack() {
        sendKey(KEY_BACK);
    }

    public void enterSettings() {
        // Settings use the control "settings": 1 enters them and exitSettings sends 0 to leave.
        request("settings", 1);
    }

    public void exitSettings() {
        request("settings", 0);
    }

    public void disconnect() {
        // After the first call the session is null, so calling again does nothing and notifies no
        // one.
        if (session != null) {
            session.removeConnectionListener(this);
            SessionPool.release(session);
            session = null;
            // Listeners are told only after the session is cleared, so during onSessionEnded
            // getProjectorInfo returns null.
            for (SessionListener listener : listeners) {
                listener.onSessionEnded(this);
            }
        }
    }
}
