/*
 * Runs the receiver side. One thread answers UDP searches, one accepts session sockets, and each
 * session gets its own reader thread. That thread decodes messages and hands pictures and player
 * work to the main thread through the handler. The picture view, the MediaPlayer and the playing
 * session are touched only on the main thread. The session and display lists are copy-on-write
 * because the reader threads, the acceptor and the main thread all use them. Only the session that
 * started the current media gets its state reports and may control it.
 */
package com.teltetix.androidrx.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.teltetix.falcon.Falcon;

import session.ProjectorSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This phone as a receiver of the app's own session protocol (README, "Device discovery and
 * sessions"), an Android receiver (search kind "androidrx"): it answers searches on port 63630 under
 * its name, takes sessions on port 2425, lets as many phones display as it has places, shows the
 * pictures that they send over its content, and plays the media URLs that they send on its texture
 * view (the music view for sound), telling the sender the player's state and time.
 */
public class RxController {
    private static final String TAG = "RxController";

    public interface ConnectionListener {
        /**
         * 0: the receiver stopped listening (its network went), and has to start again.
         */
        void onStatusChanged(int reason);

        void onConnected();

        void onDisconnected();
    }

    /**
     * Whether this phone may play what it is sent.
     */
    public interface PlaybackCondition {
        boolean isMet();
    }

    private final String name;
    private final ViewGroup content;
    private final TextureView textureView;
    private final ViewGroup musicView;
    /**
     * The number of phones that may hold the display at once; later requests are refused until a
     * holder's session ends.
     */
    private final int places;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    /**
     * Phones holding the display, in the order they got it; a phone's place is its index plus one.
     */
    private final List<Session> displaying = new CopyOnWriteArrayList<>();
    private final DatagramSocket searchSocket;
    private final ServerSocket server;
    /**
     * Volatile so the listening threads see release. It is set before the sockets close, so the
     * errors that closing causes end the loops without being reported as a lost network.
     */
    private volatile boolean released;
    private ConnectionListener connectionListener;
    private PlaybackCondition playbackCondition;
    private JSONObject deviceInfo = new JSONObject();
    private int sessionMode;
    private boolean fullscreenAdDisabled, allAdDisabled;
    private ImageView picture;
    private MediaPlayer player;
    /**
     * The session whose media plays; it gets the state reports and is cleared together with the
     * player.
     */
    private Session playing;
    /**
     * Re-posts itself through report every second while the player plays, so the sender's time
     * keeps moving.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            report("playing");
        }
    };

    public RxController(Context context, String name, ViewGroup content, WebView webView, TextureView textureView, ViewGroup musicView, int places) {
        this.name = name;
        this.content = content;
        this.textureView = textureView;
        this.musicView = musicView;
        this.places = places;
        DatagramSocket search = null;
        ServerSocket sessionServer = null;
        try {
            // Address reuse is set before binding so a new receiver can take the ports while an
            // earlier socket still lingers.
            search = new DatagramSocket(null);
            search.setReuseAddress(true);
            search.bind(new InetSocketAddress(Falcon.SEARCH_PORT));
            sessionServer = new ServerSocket();
            sessionServer.setReuseAddress(true);
            sessionServer.bind(new InetSocketAddress(Falcon.DISPLAY_PORT));
        } catch (IOException e) {
            Log.w(TAG, "can't listen: " + e);
        }
        // Both threads start even when listening failed.
        searchSocket = search;
        server = sessionServer;
        new Thread(this::answerSearches, TAG + " search").start();
        new Thread(this::takeSessions, TAG + " sessions").start();
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setPlaybackCondition(PlaybackCondition condition) {
        playbackCondition = condition;
    }

    /**
     * What the search's answer tells about this phone (its parameters).
     */
    public void setDeviceInfo(JSONObject deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The adverts' mode, announced with the parameters: 1 with the normal adverts, 3 without.
     */
    public void setSessionMode(int mode, boolean disableFullscreenAd, boolean disableAllAd) {
        sessionMode = mode;
        fullscreenAdDisabled = disableFullscreenAd;
        allAdDisabled = disableAllAd;
    }

    public void release() {
        released = true;
        if (searchSocket != null) {
            searchSocket.close();
        }
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
        for (Session session : sessions) {
            session.close();
        }
        // The player belongs to the main thread, so it is freed there. Closing the sockets above
        // unblocks the search and accept calls, and each session's reader then fails and runs
        // ended.
        main.post(this::stopPlayer);
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (searchSocket != null && !released) {
            DatagramPacket search = new DatagramPacket(buffer, buffer.length);
            try {
                searchSocket.receive(search);
                // Only this packet's bytes are read from the reused buffer.
                JSONObject query = new JSONObject(new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8));
                if ("androidrx".equals(query.optString("search"))) {
                    // deviceInfo is copied through its text, so the added keys never land in the
                    // caller's object. setSessionMode(3, true, true) gives mode 3, fullscreen_ad
                    // false and ad false.
                    JSONObject parameters = new JSONObject(deviceInfo.toString()).put("mode", sessionMode)
                            .put("fullscreen_ad", !fullscreenAdDisabled).put("ad", !allAdDisabled);
                    byte[] answer = new JSONObject().put("name", name).put("port", server.getLocalPort())
                            .put("parameters", parameters).toString().getBytes(StandardCharsets.UTF_8);
                    // The answer goes back to the address the search came from and names the
                    // session port.
                    searchSocket.send(new DatagramPacket(answer, answer.length, search.getSocketAddress()));
                }
            } catch (JSONException e) {
                // A packet that isn't JSON is logged and skipped. Any I/O error, including the one
                // that closing the socket causes, ends the loop.
                Log.w(TAG, "not a search: " + e);
            } catch (IOException e) {
                break;
            }
        }
    }

    private void takeSessions() {
        while (server != null && !released) {
            try {
                Session session = new Session(server.accept());
                sessions.add(session);
                // Only the first session, taking the count from zero to one, reports a connection.
                if (sessions.size() == 1 && connectionListener != null) {
                    connectionListener.onConnected();
                }
                new Thread(session, TAG + " session").start();
            } catch (IOException e) {
                // After release a failing accept is expected, so the lost-network status is
                // reported only while still running.
                if (!released && connectionListener != null) {
                    connectionListener.onStatusChanged(0);
                }
                return;
            }
        }
    }

    private void show(final Bitmap bitmap) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // One picture view is made on the first picture and kept, filling the content;
                // later pictures replace its image.
                if (picture == null) {
                    picture = new ImageView(content.getContext());
                    content.addView(picture, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                picture.setImageBitmap(bitmap);
                picture.setVisibility(View.VISIBLE);
            }
        });
    }

    private void play(final Session session, final JSONObject header) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Any earlier media stops first, without a "stopped" message to its sender, so
                // only one player exists.
                stopPlayer();
                if (playbackCondition != null && !playbackCondition.isMet()) {
                    // When the condition isn't met, the sender gets an error and nothing is
                    // played.
                    session.send(ProjectorSession.message("media", "error", 1));
                    return;
                }
                playing = session;
                // A MIME type starting with "audio/" shows the music view and hides the video
                // view. Anything else, including a missing type, does the opposite.
                boolean sound = header.optString("mime").startsWith("audio/");
                musicView.setVisibility(sound ? View.VISIBLE : View.GONE);
                textureView.setVisibility(sound ? View.GONE : View.VISIBLE);
                if (picture != null) {
                    picture.setVisibility(View.GONE);
                }
                player = new MediaPlayer();
                try {
                    player.setDataSource(header.optString("url"));
                    // Without an available texture the player gets no surface, so video plays
                    // without a picture.
                    if (textureView.isAvailable()) {
                        player.setSurface(new Surface(textureView.getSurfaceTexture()));
                    }
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // "start" is used as milliseconds, and a missing value is 0. The first
                            // report here also starts the ticker.
                            mediaPlayer.seekTo((int) header.optLong("start"));
                            mediaPlayer.start();
                            report("playing");
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            stopped("remote");
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Returning true marks the error handled, so MediaPlayer won't call
                            // the completion listener afterwards and no "stopped" message follows
                            // the error.
                            session.send(ProjectorSession.message("media", "error", what));
                            stopPlayer();
                            return true;
                        }
                    });
                    // Preparation runs asynchronously, so this runnable returns at once and the
                    // rest happens in the listeners above.
                    player.prepareAsync();
                } catch (IOException | IllegalArgumentException e) {
                    // A bad URL or data source is answered with an error, and the player is freed.
                    session.send(ProjectorSession.message("media", "error", 1));
                    stopPlayer();
                }
            }
        });
    }

    /**
     * Tells the sender the player's state and time, each second while it plays.
     */
    private void report(String state) {
        if (player == null) {
            return;
        }
        // Time and duration go out in seconds: a position of 61500 ms is sent as 61.5.
        playing.send(ProjectorSession.message("media", "state", state, "time", player.getCurrentPosition() / 1000.0,
                "duration", player.getDuration() / 1000.0));
        // Removing pending ticks first keeps a single chain of ticks. After a pause isPlaying is
        // false, so no tick is posted and the reports stop until resume.
        main.removeCallbacks(ticker);
        if (player.isPlaying()) {
            main.postDelayed(ticker, 1000);
        }
    }

    private void stopped(String cause) {
        if (player != null) {
            // The stop reaches the sender with the last position before the player is freed; with
            // no player nothing is sent.
            playing.send(ProjectorSession.message("media", "state", "stopped", "cause", cause, "time", player.getCurrentPosition() / 1000.0));
            stopPlayer();
        }
    }

    /**
     * With no player, this only clears pending ticks.
     */
    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
            playing = null;
        }
        main.removeCallbacks(ticker);
    }

    /**
     * A command of the player's sender, on the main thread.
     */
    private void control(final Session session, final JSONObject header) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Commands are dropped when nothing plays or when they come from a session other
                // than the one playing.
                if (player == null || playing != session) {
                    return;
                }
                switch (header.optString("type")) {
                    case "pause":
                        player.pause();
                        report("paused");
                        break;
                    case "resume":
                        player.start();
                        report("playing");
                        break;
                    case "seek":
                        // The sender's time is in seconds and seekTo takes milliseconds, so 12.5
                        // becomes 12500. No report is sent here; the next tick carries the new
                        // time.
                        player.seekTo((int) (header.optDouble("time") * 1000));
                        break;
                    // Only pause, resume, seek and stop are routed here, so the default is "stop",
                    // reported with cause "user".
                    default:
                        stopped("user");
                }
            }
        });
    }

    private void ended(final Session session) {
        // The lists are updated at once on the session's thread, freeing its display place for the
        // next request. The view and player work is posted to the main thread.
        sessions.remove(session);
        displaying.remove(session);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (playing == session) {
                    stopPlayer();
                }
                // The picture hides only when the last session has gone.
                if (sessions.isEmpty() && picture != null) {
                    picture.setVisibility(View.GONE);
                }
            }
        });
        // onDisconnected runs on the ending session's thread, not on the main thread.
        if (sessions.isEmpty() && connectionListener != null) {
            connectionListener.onDisconnected();
        }
    }

    /**
     * One phone's session: a JSON header and a payload per message, each after its length.
     */
    private class Session implements Runnable {
        private final Socket socket;
        private final DataOutputStream out;
        // Writes the messages in order, away from the main thread; its thread ends when idle.
        private final Executor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // Every message is two blocks, a header then a payload. The payload is read
                    // even for types that don't use it, which keeps the stream in step.
                    JSONObject header = new JSONObject(new String(ProjectorSession.readBlock(in), StandardCharsets.UTF_8));
                    byte[] payload = ProjectorSession.readBlock(in);
                    switch (header.optString("type")) {
                        case "request_display":
                            // A phone that already holds a place keeps it; a newcomer is added
                            // only while fewer than places phones hold one.
                            if (!displaying.contains(this) && displaying.size() < places) {
                                displaying.add(this);
                            }
                            boolean allowed = displaying.contains(this);
                            // The position is the 1-based place, or 0 when refused: with places 2,
                            // a third phone gets allow false, position 0, max 2.
                            send(ProjectorSession.message("display_response", "allow", allowed,
                                    "position", displaying.indexOf(this) + 1, "max", places));
                            break;
                        case "jpeg":
                            // While a phone holds the display, only it shows its pictures; what
                            // doesn't decode leaves the picture as it was.
                            Bitmap bitmap = displaying.isEmpty() || displaying.contains(this) ? BitmapFactory.decodeByteArray(payload, 0, payload.length) : null;
                            if (bitmap != null) {
                                show(bitmap);
                            }
                            break;
                        case "play":
                            play(this, header);
                            break;
                        case "pause":
                        case "resume":
                        case "seek":
                        case "stop":
                            control(this, header);
                            break;
                        // Unknown types are ignored; their payload has already been consumed.
                        default:
                            break;
                    }
                }
            } catch (IOException | JSONException e) {
                // A broken stream or a header that isn't JSON ends the session: the socket is
                // closed and the session removed.
                close();
                ended(this);
            }
        }

        void send(final JSONObject header) {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Replies carry only a header, with an empty payload.
                        ProjectorSession.writeMessage(out, header, new byte[0], 0, 0);
                    } catch (IOException e) {
                        // A failed write is only logged; the session stays open.
                        Log.w(TAG, "not sent: " + e);
                    }
                }
            });
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }
}
