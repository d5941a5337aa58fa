/*
 * Gives each media API one receiver session from connect to disconnect. connect builds a Session
 * over a ProjectorClient for the device's address, hands it to subclasses through bindSession,
 * then lets the base class connect. disconnect closes the client and drops it. Session forwards
 * play commands to the client and turns the client's callbacks into MediaPlayerApi listener calls,
 * keeping the player's last known state.
 */
package app.display;

import android.content.Context;

import com.teltetix.androidkit.mitenor.ApiBuilder;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.TrackableApi;

import java.io.InputStream;

import app.projector.ProjectorClient;

/**
 * Base of the Google Cast APIs: from connect to disconnect each holds a Session with the receiver,
 * which plays media and answers when it is ready. The standby picture and the back listener are
 * kept for the receiver's presentation, which Google Cast's remote display would show; without
 * play-services-cast no such display exists here.
 */
public abstract class ApiBase extends TrackableApi {
    private final ApiBuilder builder;
    /**
     * Non-null only between connect and disconnect; subclasses reach it through getSession.
     */
    private Session session;
    private InputStream standbyImage;
    private PhotoPresentation.OnBackListener onBackListener;

    protected ApiBase(ApiBuilder builder) {
        super(builder);
        this.builder = builder;
    }

    /**
     * The receiver's side of a Cast session: its media player, over the receiver's session.
     */
    public static class Session {
        private final ProjectorClient client;
        private MediaPlayerApi api;
        private MediaPlayerApi.MediaPlayerStateListener listener;
        /**
         * UNKNOWN until the client first reports. Starting or playing sets PLAYING, pausing sets
         * PAUSED and stopping sets STOPPED.
         */
        private MediaPlayerApi.State state = MediaPlayerApi.State.UNKNOWN;

        Session(Context context, ApiBuilder builder) {
            client = new ProjectorClient(context, builder.getDevice().getIpAddress());
        }

        /**
         * A Cast session is ready once it is open, which this one is from the start.
         */
        public boolean isReady() {
            return true;
        }

        public void setMediaPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
            this.listener = listener;
        }

        public boolean play(Context context, String url, String title, Long startPosition, String mimeType) {
            // The call returns true at once, and whether playback starts is told later through the
            // callbacks. Each callback skips the listener while none is set.
            client.play(url, new ProjectorClient.MediaCallback() {
                @Override
                public void onError(int retCode) {
                    if (listener != null) {
                        // The error carries the client's code and an empty message.
                        listener.mediaPlayerDidFailed(api, retCode, "");
                    }
                }

                @Override
                public void onDurationReady(float duration) {
                    if (listener != null) {
                        // Times arrive as floats and are cut to whole values: 12.9 becomes 12.
                        listener.mediaPlayerDurationIsReady(api, (long) duration);
                    }
                }

                @Override
                public void onTimeChanged(float time) {
                    if (listener != null) {
                        listener.mediaPlayerTimeDidChange(api, (long) time);
                    }
                }

                @Override
                public void onPaused() {
                    // Pausing changes the state but tells no listener, and onPlaying likewise only
                    // records PLAYING.
                    state = MediaPlayerApi.State.PAUSED;
                }

                @Override
                public void onStopped(MediaPlayerApi.Cause cause) {
                    // STOPPED is recorded before the listener hears the cause, so the listener
                    // reads the new state.
                    state = MediaPlayerApi.State.STOPPED;
                    if (listener != null) {
                        listener.mediaPlayerDidStop(api, cause);
                    }
                }

                @Override
                public void onStarted() {
                    state = MediaPlayerApi.State.PLAYING;
                    if (listener != null) {
                        listener.mediaPlayerDidStart(api);
                    }
                }

                @Override
                public void onPlaying() {
                    state = MediaPlayerApi.State.PLAYING;
                }
            });
            return true;
        }

        public boolean pause() {
            // pause, resume, seek and stop pass straight to the client and always return true.
            client.pause();
            return true;
        }

        public boolean resume() {
            client.resume();
            return true;
        }

        public boolean seek(int time) {
            client.seek(time);
            return true;
        }

        public boolean stop() {
            client.stop();
            return true;
        }

        /**
         * The receiver keeps its own volume.
         */
        public boolean increaseVolume() {
            return false;
        }

        public boolean decreaseVolume() {
            return false;
        }

        public MediaPlayerApi.State getState() {
            return state;
        }

        public void uploadSubtitle(InputStream stream, String filename) {
        }

        void close() {
            // Called by disconnect, after which the session is dropped and a later connect makes a
            // new one.
            client.close();
        }
    }

    /**
     * Called when a session is bound at connect; subclasses hand it what they need.
     */
    protected void bindSession(Session session) {
    }

    protected Session getSession() {
        return session;
    }

    @Override
    public void connect() {
        // A second connect while connected keeps the existing session and doesn't call bindSession
        // again, but it still calls the base class's connect.
        if (session == null) {
            session = new Session(builder.getContext(), builder);
            if (this instanceof MediaPlayerApi) {
                // api stays null for subclasses that are not a MediaPlayerApi, so their listener
                // calls pass null as the player.
                session.api = (MediaPlayerApi) this;
            }
            // bindSession runs after api is set, so the session a subclass receives already
            // reports as this API.
            bindSession(session);
        }
        super.connect();
    }

    @Override
    public void disconnect() {
        if (session != null) {
            // The session is closed before the base class disconnects, and the next connect builds
            // a fresh one.
            session.close();
            session = null;
        }
        super.disconnect();
    }

    /**
     * The picture that the receiver shows while nothing is cast.
     */
    public void setStandbyImage(InputStream standbyImage) {
        this.standbyImage = standbyImage;
    }

    /**
     * Who is told when the back key is pressed on the receiver's presentation.
     */
    public void setOnBackListener(PhotoPresentation.OnBackListener onBackListener) {
        this.onBackListener = onBackListener;
    }
}
