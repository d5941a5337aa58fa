/*
 * Plays a URL or file path through LibVLC and reports progress to the builder's
 * MediaPlayerStateListener. play stores the context, and once the TextureView has a surface it
 * lazily builds the LibVLC instance and player, attaches the view, loads the media and starts it;
 * if the surface is not ready yet, the texture listener runs those steps later. VLC player events
 * drive the shared state field and the listener callbacks, while layout events resize the view to
 * fit the video's aspect ratio on screen. For rtsp URLs a delayed task reports failure unless a
 * start event cancels it, and disconnect tears everything down.
 */
package app.player2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import app.util.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays media through LibVLC behind the MiteNor MediaPlayerApi interface, sizing the TextureView to
 * the video's aspect ratio.
 */
public class VlcMediaPlayerApi extends BaseMiteNorApi implements MediaPlayerApi, IVLCVout.Callback {
    private static final String logTag = "c";
    /**
     * Supplied by the builder; receives the start, stop, duration, time and failure reports.
     */
    private final MediaPlayerStateListener stateListener;
    /**
     * Last video size from the layout listener; releasePlayer resets it to 0, so both resize
     * methods skip until a new layout arrives.
     */
    private int videoHeight;
    private TextureView videoView;
    private int videoWidth;
    /**
     * Starts as UNKNOWN and becomes PLAYING only through the start event or resume; seek does
     * nothing while it is still UNKNOWN.
     */
    private State state;
    /**
     * Set by play and cleared by releasePlayer; LibVLC creation, layout sizing and errorTask all
     * need it to be non-null.
     */
    private Context context;
    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    private MediaPlayer.EventListener eventListener;
    private IVLCVout.OnNewVideoLayoutListener layoutListener;
    private Handler handler;
    private Runnable errorTask;

    public VlcMediaPlayerApi(MediaPlayerApiBuilder mediaPlayerApiBuilder) {
        state = State.UNKNOWN;
        context = null;
        mediaPlayer = null;
        eventListener = new VlcEventListener();
        // Bound to the main looper, so errorTask runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        // Reports failure code 1 with an empty message; the context check makes a task still
        // pending after releasePlayer do nothing.
        this.errorTask = new Runnable() {
            @Override
            public void run() {
                if (VlcMediaPlayerApi.this.context != null && VlcMediaPlayerApi.this.stateListener != null) {
                    VlcMediaPlayerApi.this.stateListener.mediaPlayerDidFailed(VlcMediaPlayerApi.this, 1, "");
                }
            }
        };
        // Keeps only the first two layout values as the video width and height, then refits the
        // view to them.
        this.layoutListener = new IVLCVout.OnNewVideoLayoutListener() {
            public void onNewVideoLayout(IVLCVout iVLCVout, int n, int n2, int n3, int n4, int n5, int n6) {
                VlcMediaPlayerApi.this.videoWidth = n;
                VlcMediaPlayerApi.this.videoHeight = n2;
                VlcMediaPlayerApi.this.updateVideoLayout(VlcMediaPlayerApi.this.videoWidth, VlcMediaPlayerApi.this.videoHeight);
            }
        };
        this.stateListener = mediaPlayerApiBuilder.getMediaPlayerStateListener();
    }

    /**
     * Calls initPlayer first so that mediaPlayer is non-null; the areViewsAttached check stops a
     * second play from attaching the same view twice.
     */
    private void attachVideoView() {
        this.initPlayer();
        if (this.videoView != null && !this.mediaPlayer.getVLCVout().areViewsAttached()) {
            IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
            vlcVout.setVideoView(this.videoView);
            vlcVout.addCallback((IVLCVout.Callback) this);
            vlcVout.attachViews(this.layoutListener);
        }
    }

    /**
     * Both objects are created lazily and reused across plays, so the options only apply when
     * LibVLC is first built after a release; this needs play to have set the context first.
     */
    private void initPlayer() {
        if (this.libVlc == null) {
            ArrayList<String> list = new ArrayList<>();
            list.add("--aout=opensles");
            list.add("--audio-time-stretch");
            list.add("--vout=android_display,none");
            this.libVlc = new LibVLC(this.context, list);
        }
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer(this.libVlc);
            this.mediaPlayer.setEventListener((MediaPlayer.EventListener) this.eventListener);
        }
    }

    /**
     * An exception from play is only logged, so play() still returns true.
     */
    private void startPlayback() {
        try {
            this.mediaPlayer.play();
        } catch (Exception ex) {
            LogUtil.logErrorWithThrowable(VlcMediaPlayerApi.logTag, "Play fail", ex);
        }
    }

    /**
     * Does nothing if LibVLC was never created; otherwise it detaches the views, frees the native
     * objects and clears them so the next play rebuilds them.
     */
    private void releasePlayer() {
        if (this.libVlc == null) {
            return;
        }
        // Clearing the context disarms a pending errorTask.
        this.context = null;
        IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
        vlcVout.removeCallback((IVLCVout.Callback) this);
        vlcVout.detachViews();
        this.libVlc.release();
        this.libVlc = null;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }

    private void openMedia(String s) {
        this.loadMedia(s, true);
    }

    /**
     * URLs starting with http, rtsp or mms are parsed as a Uri; anything else is passed as a path
     * string.
     */
    private void loadMedia(String s, boolean b) {
        Media media;
        if (s.startsWith("http") || s.startsWith("rtsp") || s.startsWith("mms")) {
            media = new Media(this.libVlc, Uri.parse(s));
        } else {
            media = new Media(this.libVlc, s);
        }
        // The match is a substring test anywhere in the lowercased string, so "movie.mp4" also
        // turns off hardware decoding.
        if (!b || s.toLowerCase().contains("mov") || s.toLowerCase().contains("mts")) {
            media.setHWDecoderEnabled(false, false);
        }
        this.mediaPlayer.setMedia(media);
        media.release();
    }

    private void updateVideoLayout(final int n, final int n2) {
        this.videoWidth = n;
        this.videoHeight = n2;
        // A size of 0x0 (unknown) or 1x1 is skipped.
        if (this.videoWidth * this.videoHeight <= 1) {
            return;
        }
        if (this.videoView == null) {
            return;
        }
        final DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        final boolean b = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps the screen sides so the longer side follows the orientation: portrait expects
        // width < height.
        if ((widthPixels > heightPixels && b) || (widthPixels < heightPixels && !b)) {
            int n3 = widthPixels;
            widthPixels = heightPixels;
            heightPixels = n3;
        }
        final float videoWidth = (float) this.videoWidth;
        final float videoHeight = (float) this.videoHeight;
        final float n4 = videoWidth / videoHeight;
        float n5;
        float n6;
        // Fits the view inside the screen: on a 1920x1080 screen a 640x480 video (ratio 1.333)
        // takes the else branch and gives width 1080*1.333=1440, so the view is 1440x1080.
        if ((n5 = widthPixels) / (n6 = heightPixels) < n4) {
            heightPixels = (int) (n5 / n4);
        } else {
            widthPixels = (int) (n6 * n4);
        }
        final ViewGroup.LayoutParams layoutParams = this.videoView.getLayoutParams();
        layoutParams.width = widthPixels;
        layoutParams.height = heightPixels;
        this.videoView.setLayoutParams(layoutParams);
        this.videoView.invalidate();
    }

    public boolean decreaseVolume() {
        return true;
    }

    public void disconnect() {
        this.releasePlayer();
    }

    public State getState() {
        return this.state;
    }

    public boolean increaseVolume() {
        return true;
    }

    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    /**
     * Detaching here makes areViewsAttached false, so a later attachVideoView attaches the view
     * again.
     */
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        vlcVout.removeCallback((IVLCVout.Callback) this);
        vlcVout.detachViews();
    }

    /**
     * Only acts in the PLAYING state, yet returns true either way.
     */
    public boolean pause() {
        final State mediaPlayer = this.state;
        final State playing = State.PLAYING;
        final boolean b = true;
        if (playing != mediaPlayer) {
            return b;
        }
        final MediaPlayer mediaPlayer2 = this.mediaPlayer;
        if (mediaPlayer2 != null) {
            // pause, resume and stop each lock on the player object so their calls to it do not
            // overlap.
            synchronized (mediaPlayer2) {
                mediaPlayer2.pause();
            }
        }
        this.state = State.PAUSED;
        return b;
    }

    public boolean play(final Context context, final String url, String extra, final Long n, final String s) {
        if (url.startsWith("rtsp")) {
            // Starts a five-second timeout; only the start event in VlcEventListener cancels it.
            this.handler.postDelayed(this.errorTask, 5000L);
        }
        this.context = context;
        // With no surface yet, the attach, open and start steps wait until the texture becomes
        // available.
        if (this.videoView != null && this.videoView.getSurfaceTexture() == null) {
            this.videoView.setSurfaceTextureListener((TextureView.SurfaceTextureListener) new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int n, final int n2) {
                    // Clearing the listener first makes the deferred start run only once.
                    VlcMediaPlayerApi.this.videoView.setSurfaceTextureListener((TextureView.SurfaceTextureListener) null);
                    VlcMediaPlayerApi.this.attachVideoView();
                    VlcMediaPlayerApi.this.openMedia(url);
                    VlcMediaPlayerApi.this.startPlayback();
                }

                public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
                    return false;
                }

                public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int n, final int n2) {
                }

                public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
                }
            });
        } else {
            this.attachVideoView();
            this.openMedia(url);
            this.startPlayback();
        }
        return true;
    }

    public boolean resume() {
        final MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            synchronized (mediaPlayer) {
                mediaPlayer.play();
            }
        }
        this.state = State.PLAYING;
        return true;
    }

    /**
     * Converts seconds to milliseconds; with a known length it seeks by fraction, e.g. n=30 and
     * length 120000 gives position 0.25, and with length 0 it sets time 30000 directly.
     */
    public boolean seek(final int n) {
        final boolean b = false;
        if (this.mediaPlayer == null) {
            return b;
        }
        final State current = this.state;
        final State unknown = State.UNKNOWN;
        final boolean b2 = false;
        if (current != unknown) {
            if (0L == this.mediaPlayer.getLength()) {
                this.mediaPlayer.setTime(n * 1000);
            } else {
                final MediaPlayer mediaPlayer = this.mediaPlayer;
                mediaPlayer.setPosition(n * 1000.0f / mediaPlayer.getLength());
            }
        }
        return b2;
    }

    /**
     * A second stop while already STOPPED returns true without touching the player.
     */
    public boolean stop() {
        final State state = this.state;
        final State stopped = State.STOPPED;
        final boolean b = true;
        if (state == stopped) {
            return b;
        }
        final MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            synchronized (mediaPlayer) {
                this.mediaPlayer.stop();
            }
        }
        this.state = stopped;
        return b;
    }

    public void uploadSubtitle(final InputStream inputStream, final String s) {
    }

    /**
     * Attaches at once only if a player exists and the surface is ready; unlike attachVideoView,
     * it does not register this as the vout callback.
     */
    public void setVideoView(final TextureView videoView) {
        this.videoView = videoView;
        if (this.videoView != null && this.videoView.getSurfaceTexture() != null && this.mediaPlayer != null) {
            final IVLCVout vlcVout = this.mediaPlayer.getVLCVout();
            if (vlcVout != null && true ^ vlcVout.areViewsAttached()) {
                vlcVout.setVideoView(this.videoView);
                vlcVout.attachViews(this.layoutListener);
            }
        }
    }

    /**
     * Same fitting as updateVideoLayout but against the parent view's size, e.g. a portrait
     * 1080x1920 parent with a 1.778-ratio video gives a height of 1080/1.778=607; this needs play
     * to have set the context first.
     */
    public void resizeToParent() {
        if (this.videoWidth * this.videoHeight <= 1) {
            return;
        }
        if (this.videoView == null) {
            return;
        }
        final View parent = (View) this.videoView.getParent();
        int width = parent.getWidth();
        int height = parent.getHeight();
        final boolean b = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if ((width > height && b) || (width < height && !b)) {
            final int n = width;
            final int n2 = height;
            width = n2;
            height = n;
        }
        final float n3 = this.videoWidth / (float) this.videoHeight;
        float n4;
        float n5;
        if ((n4 = width) / (n5 = height) < n3) {
            height = (int) (n4 / n3);
        } else {
            width = (int) (n5 * n3);
        }
        final ViewGroup.LayoutParams layoutParams = this.videoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        this.videoView.setLayoutParams(layoutParams);
        this.videoView.invalidate();
    }

    private class VlcEventListener implements MediaPlayer.EventListener {
        public void onEvent(final MediaPlayer.Event event) {
            int type = event.type;
            // Handles only event types 260, 262, 265 and 268; every other type is ignored.
            if (type != 260) {
                if (type != 262) {
                    if (type != 265) {
                        if (type != 268) {
                            return;
                        }
                        // Reports playback time in whole seconds, e.g. 95500 ms becomes 95.
                        VlcMediaPlayerApi.this.stateListener.mediaPlayerTimeDidChange(VlcMediaPlayerApi.this, VlcMediaPlayerApi.this.mediaPlayer.getTime() / 1000L);
                    } else {
                        VlcMediaPlayerApi.this.stateListener.mediaPlayerDidStop(VlcMediaPlayerApi.this, Cause.REMOTE);
                    }
                } else {
                    VlcMediaPlayerApi.this.stateListener.mediaPlayerDidStop(VlcMediaPlayerApi.this, Cause.USER);
                }
            } else {
                // Marks the state as playing and cancels the rtsp timeout before telling the
                // listener about the start and the duration in seconds.
                VlcMediaPlayerApi.this.state = State.PLAYING;
                VlcMediaPlayerApi.this.handler.removeCallbacks(VlcMediaPlayerApi.this.errorTask);
                VlcMediaPlayerApi.this.stateListener.mediaPlayerDidStart(VlcMediaPlayerApi.this);
                VlcMediaPlayerApi.this.stateListener.mediaPlayerDurationIsReady(VlcMediaPlayerApi.this, VlcMediaPlayerApi.this.mediaPlayer.getLength() / 1000L);
            }
        }
    }
}
