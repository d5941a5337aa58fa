/*
 * Wraps the pooled ProjectorSession for one address and port, and registers itself as both of its
 * listeners when built. Display requests, JPEG sends and the final pool release all run on the
 * single sender thread in the order they were queued. Session reports are posted to the main
 * looper and passed to two listener lists: status listeners hear start and stop, and the other
 * listeners hear progress and errors. Calling release unregisters this object and shuts the sender
 * down, so anything submitted after that is rejected by the executor.
 */
package com.teltetix.projector;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltetix.falcon.Falcon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.network.HttpClient2;
import session.ProjectorSession;
import session.SessionPool;

/**
 * The phone's hold on a device's screen, over the session that SessionPool shares for its address:
 * pictures shown there, and the device's reports to the listeners. Requests go out on one thread
 * of their own, in order.
 */
public class AccessRequest implements ProjectorSession.ConnectionListener, ProjectorSession.RemoteListener {
    private static final String TAG = "AccessRequest";

    final ProjectorSession session;
    /**
     * A single thread keeps requestToDisplay, JPEG sends and the pool release in submission order.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Each listener loop is posted here, so listeners run on the main thread whatever thread the
     * session reports on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let listeners be added or removed while a posted loop is iterating.
     */
    private final List<ProjectorStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<ProjectorListener> listeners = new CopyOnWriteArrayList<>();

    AccessRequest(InetAddress address, int port) {
        session = SessionPool.obtain(address, new Falcon.ProjectorInfo(address, port, address.getHostAddress(), null));
        session.addConnectionListener(this);
        // From here on, reports from the shared session reach this object until release
        // unregisters it.
        session.addRemoteListener(this);
    }

    public void addListener(ProjectorStatusListener listener) {
        statusListeners.add(listener);
    }

    public void addListener(ProjectorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProjectorStatusListener listener) {
        statusListeners.remove(listener);
    }

    public void removeListener(ProjectorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Asks the device for its screen (a width by height place; 0 by 0 is any) and waits for its
     * answer; the request goes out on the request thread, and the caller waits for the answer, so
     * it is not the main thread.
     */
    public AccessDecision awaitDecision(final int width, final int height) {
        try {
            // get() blocks the caller until the sender thread reaches this task, which is after
            // any sends queued before it.
            ProjectorSession.DisplayResponse response = sender.submit(new java.util.concurrent.Callable<ProjectorSession.DisplayResponse>() {
                @Override
                public ProjectorSession.DisplayResponse call() {
                    return session.requestToDisplay(width, height);
                }
            }).get();
            // Any response other than ALLOW, null included, becomes DENY.
            return response == ProjectorSession.DisplayResponse.ALLOW ? AccessDecision.ALLOW : AccessDecision.DENY;
        } catch (InterruptedException | ExecutionException e) {
            Log.w(TAG, "no answer: " + e);
            return AccessDecision.DENY;
        }
    }

    public AccessDecision request(int width, int height) {
        return awaitDecision(width, height);
    }

    /**
     * Shows a JPEG picture on the device's screen.
     */
    public void showImage(InputStream jpeg) throws IOException {
        // The stream is read in full on the caller's thread, so a read failure is thrown to the
        // caller, while later sends work from the copied array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HttpClient2.copyStream(jpeg, bytes);
        final byte[] image = bytes.toByteArray();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each send reads from a new ByteArrayInputStream over the same array.
                    session.sendJpegData(new ByteArrayInputStream(image));
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            for (ProjectorListener listener : listeners) {
                                // Progress is reported once, after the send, with done and total
                                // both set to the byte count, e.g. 20480 of 20480.
                                listener.onSessionProgress(AccessRequest.this, image.length, image.length);
                            }
                        }
                    });
                } catch (IOException e) {
                    // A failed send goes through the connection error path, so listeners see it as
                    // a session error.
                    onConnectionError(session, e);
                }
            }
        });
    }

    void onMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    @Override
    public void onConnectionError(ProjectorSession session, final Exception exception) {
        Log.w(TAG, "session failed: " + exception);
        onMain(new Runnable() {
            @Override
            public void run() {
                for (ProjectorListener listener : listeners) {
                    listener.onSessionError(AccessRequest.this, exception);
                }
            }
        });
    }

    @Override
    public void onStartDisplayRequested(ProjectorSession session, final int width, final int height) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (ProjectorStatusListener listener : statusListeners) {
                    listener.onSessionReady(AccessRequest.this, width, height);
                }
            }
        });
    }

    @Override
    public void onStopDisplayRequested(ProjectorSession session) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (ProjectorStatusListener listener : statusListeners) {
                    listener.onSessionStopped(AccessRequest.this);
                }
            }
        });
    }

    @Override
    public void onDisconnectRequested(ProjectorSession session) {
        // A disconnect reaches status listeners as a stop.
        onStopDisplayRequested(session);
    }

    @Override
    public void onPositionChanged(ProjectorSession session, int currentTime, int maxTime) {
    }

    /**
     * Lets the session go once what was asked of it has gone out.
     */
    void release() {
        // Unregistering comes first so the session stops calling this object; loops already posted
        // to the main thread can still run.
        session.removeConnectionListener(this);
        session.removeRemoteListener(this);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // This task is queued behind pending sends, so the session goes back to the pool
                // only after they finish.
                SessionPool.release(session);
            }
        });
        // shutdown does not wait, and tasks already queued, the pool release among them, still
        // run.
        sender.shutdown();
    }
}
