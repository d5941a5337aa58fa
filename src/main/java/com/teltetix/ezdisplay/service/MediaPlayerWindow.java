/*
 * Runs a floating media player window as a StandOut window service. R receives a playback request
 * (web page video, single URL, server playlist or URL list), builds a matching source and either
 * reuses or starts and binds MediaPlayListService. The service's callbacks then drive the seek
 * bar, control pad, playlist sheet and media notification, with view work posted to the main
 * looper. The window switches between a full-screen portrait layout and a draggable mini player,
 * and T, O and L run its show, hide and close paths. Fields such as mediaUrl, playlistData,
 * duration, currentTime and autoPlay are shared by these paths and cleared on failure or close.
 */
package com.teltetix.ezdisplay.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.helper.HomeWatcher;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelHelper;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.MusicMediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.teltetix.media.item.WebSingleMediaItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import account.AppState;
import analytics.GaTracker;
import analytics.MediaCounter;
import app.mitenor.media.ApiManager;
import app.webbridge.JsBridge;
import app.webbridge.JsBridge2;
import device.DeviceManager;
import filetype.FileTypes;
import flags.WindowFlags;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import mediainfo.MediaItemInfo;
import common.NotificationChannelFactory;
import callback.HomeKeyListener;
import app.playlist2.PlaylistCallback;
import app.playlist.PlaylistPlayer;
import app.playlist.ServerPlaylistPlayer;
import playlist.PlaylistJson;
import app.playlist.WebPagePlayer;
import streaming.StreamingError;
import app.util2.ImageLoaderHolder;
import app.util2.PendingIntents;
import app.util2.StatusBarUtils;
import app.util2.StreamingHelper;
import tracking.PlayerEventTracker;
import app.util.AppExitHelper;
import app.util.DeviceUtils;
import app.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

/**
 * Implements the player, playlist, display and connection callbacks itself, so the same instance
 * is registered in attachToService and removed again in L, onConnectionFailed and
 * onServiceDisconnected.
 */
public class MediaPlayerWindow extends StandOutWindow implements ConnectionManager, MediaPlayerApi.MediaPlayerStateListener, PlaylistCallback, DisplayApi.DisplayListener {
    public static final String TAG = "MediaPlayerWindow";
    private static final int[] PRESET_VALUES = new int[]{37, 22, 18};
    /**
     * Bundle key read in R: JSON playlist text for request 2, either a string list or playlist
     * text for request 3, and text stored in playlistData for request 0.
     */
    public static final String PLAYLIST_ITEM = "com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key";
    /**
     * Key of the nested Bundle that R copies into extras; it supplies the title, thumbnail, sid
     * and web URL read by the getters below.
     */
    public static final String WEB_VIDEO_BUNDLE_ITEM = "com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key";
    public static final String VIDEO_URL = "com.teltetix.iezvu.urldivertinfoclass.video_url";
    public static final String VIDEO_DURATION = "com.teltetix.iezvu.urldivertinfoclass.duration";
    /**
     * saveState writes a result here: HTTP_VIDEO_CODE_OK when playback starts, or the failure code
     * passed to mediaPlayerDidFailed.
     */
    public static final String VIDEO_RESULT = "com.teltetix.iezvu.urldivertinfoclass.result";
    /**
     * When true in the playback bundle, start and failure outcomes are recorded into extras
     * through saveState.
     */
    public static final String SAVE_WEB_VIDEO = "com.teltetix.iezvu.urldivertinfoclass.save_web_video";
    public static final String MEDIA_PLAYER_SOURCE_TYPE_ITEM = "com.teltetix.iezvu.source_type_bundle_item_key";
    /**
     * Result and error codes shared with showError, which also maps the unnamed codes 3, 4 and 6
     * to their own messages; any other code gets the generic streaming failure text.
     */
    public static final int HTTP_VIDEO_CODE_OK=0;
    public static final int HTTP_VIDEO_CODE_HTTP_CONNECTION_ERROR=2;
    public static final int HTTP_VIDEO_CODE_NOT_SUPPORT_VIDEO_CORRUPT=5;
    public static final int HTTP_VIDEO_CODE_UNKNOWN_URL=7;

    public static final String ITEM_TITLE = "com.teltetix.MediaPlayerWindow.title";
    public static final String ITEM_THUMBNAIL = "com.teltetix.MediaPlayerWindow.thumbnail";
    public static final String ITEM_SID = "com.teltetix.MediaPlayerWindow.sid";
    /**
     * refreshView shows the next and previous buttons, and attaches their click handlers, only
     * when this flag is true in the playback bundle.
     */
    public static final String SHOW_PREVIOUS_NEXT = "com.teltetix.MediaPlayerWindow.show_previous_next";
    public static final String ITEM_CATEGORY = "com.teltetix.MediaPlayerWindow.category";

    private SeekBar seekBar;
    private ImageView hideButton;
    private ImageView closeButton;
    private TextView mediaNameTextView;
    private TextView remainingTextView, elapseTextView;
    private String durationFormatShort;
    private String durationFormatLong;
    private Button playPauseButton;
    private ImageView controlPadImage;
    private TextureView videoView;
    private View playerControls;
    /**
     * Used only for the close button timer, so removeCallbacks on it cancels that timer without
     * affecting work posted to uiHandler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private View bufferingIndicator;
    private ListView playlistView;
    private RelativeLayout rootContainer;
    private ImageView miniPlayerView;
    private GestureDetector gestureDetector;
    /**
     * Main-looper handler that carries player, display and connection callbacks onto the UI
     * thread; destroyAds also removes the ad timeouts from it.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private View contentView;
    /**
     * Artwork last loaded by updateNotification; v reuses it so a rebuilt notification keeps the
     * large icon.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Set in onServiceConnected and cleared on unbind or disconnect; most code reads it only after
     * isServiceReady(), which also needs serviceBound.
     */
    protected MediaPlayListService mediaService;
    protected boolean serviceBound;
    /**
     * Item metadata; R replaces it with the nested bundle under WEB_VIDEO_BUNDLE_ITEM, and
     * saveState and onItemSelected write back into it.
     */
    private Bundle extras = new Bundle();
    private ComponentCallbacks componentCallbacks = null;
    private NonCancelableDialogFragment guideDialog = null;
    /**
     * Source built by R for the current request (WebPagePlayer, ServerPlaylistPlayer or
     * PlaylistPlayer, and null for request 1), handed to the service by playUrl and playSingleUrl.
     */
    private app.playlist2.PlaylistPlayer mediaSource;
    private RelativeLayout bottomSheetLayout;
    private View drawerLayout = null;
    private BottomSheetBehavior bottomSheetBehavior;
    private ImageButton nowPlayingButton = null;
    /**
     * False while toggleFullscreen has hidden the header and controls; mediaPlayerTimeDidChange
     * then skips progress updates, and refreshView sets it back to true.
     */
    private boolean controlsVisible = true;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private HomeWatcher homeWatcher = null;
    private View adManagerView = null;
    private View adMobView = null;
    private Animation animation = null;
    private RelativeLayout thumbLayout = null;
    private Runnable adMobTimeout = null;
    private Runnable adManagerTimeout = null;
    /**
     * Set by playNext and playPrevious to ignore repeated taps; showControls clears it when the
     * player next reports time, duration or a stop.
     */
    private boolean navigating = false;
    private String notificationTitle = "";
    private String notificationText = "";

    /**
     * Last mini player position in pixels; (0, 0) is treated as never placed, so
     * minimizeToMiniPlayer computes the bottom-left default.
     */
    private int miniPlayerX;
    private int miniPlayerY;

    /**
     * Image URL chosen in onItemSelected and loaded by updateNotification for the notification's
     * large icon; empty until an item is selected.
     */
    private String artworkUrl = "";

    /**
     * Playlist index read from a server playlist's start_index; playUrl passes it to setPlayMode
     * once and then resets it to 0.
     */
    private int startIndex = 0;
    private Button nextButton, previousButton;

    /**
     * Taken from the request bundle; onPlaybackResumed consumes it once to start playback and seek
     * back to currentTime.
     */
    private boolean autoPlay = false;

    /**
     * True while the user drags the seek bar; SeekBarListener sets it so player time updates do
     * not pull the thumb away from the finger.
     */
    protected boolean seeking;
    /**
     * Keeps updateProgress to one history upload per item; mediaPlayerDurationIsReady resets it
     * for the next item.
     */
    private boolean historyUploaded = false;
    private Bundle playbackBundle = null;
    private String mediaUrl;
    private String subtitlePath = "";
    private long contentLength = -1L;
    /**
     * Both come from the request bundle and player callbacks; duration becomes -1 after a stop or
     * failure, which disables the seek bar and makes isLiveStream true.
     */
    protected long duration, currentTime;
    /**
     * Playlist text handed whole to the service by playSingleUrl when the device supports
     * playlists; with mediaUrl it decides hasPlayableMedia.
     */
    private String playlistData;
    /**
     * Only compared with 0 here: while positive, an unknown-URL failure restarts playback instead
     * of reporting, and a stop leaves the controls as they are.
     */
    private int retryCount = 0;

    private CloseButtonEnabler closeButtonEnabler = new CloseButtonEnabler();

    /**
     * Holds the session start time used to build reportEvent's events; R sets it for each request
     * and L resets it on close.
     */
    private PlayerEventTracker eventTracker = new PlayerEventTracker();
    /**
     * Swaps the control pad image to show which button is pressed, using the paused variant while
     * playing; on release or cancel it restores the pad image that matches the current state.
     */
    private View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int id = v.getId();
                if (id == R.id.button_volume_up) {
                    if (isServiceReady()) {
                        if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_up_paused);
                        } else {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_up);
                        }
                    } else {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control_up);
                    }
                } else if (id == R.id.button_volume_down) {
                    if (isServiceReady()) {
                        if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_down_paused);
                        } else {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_down);
                        }
                    } else {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control_down);
                    }
                } else if (id == R.id.media_streaming_previous) {
                    if (isServiceReady()) {
                        if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_left_paused);
                        } else {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_left);
                        }
                    } else {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control_left);
                    }
                } else if (id == R.id.media_streaming_next) {
                    if (isServiceReady()) {
                        if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_right_paused);
                        } else {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_right);
                        }
                    } else {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control_right);
                    }
                } else if (id == R.id.button_play_pause) {
                    if (isServiceReady()) {
                        if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_pause);
                        } else {
                            controlPadImage.setImageResource(R.drawable.ic_mp_control_play);
                        }
                    } else {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control_pause);
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (isServiceReady()) {
                    if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control_paused);
                    } else {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control);
                    }
                } else {
                    controlPadImage.setImageResource(R.drawable.ic_mp_control);
                }
            }
            // Returning false leaves the touch unconsumed, so the buttons' click listeners still
            // run after the image swap.
            return false;
        }
    };
    /**
     * Details of the item last reported by onItemSelected.
     */
    private MediaInfo mediaInfo;

    /**
     * Drags the mini player window around the screen and treats a near-stationary press as a tap.
     */
    private View.OnTouchListener miniPlayerTouchListener = new View.OnTouchListener() {
        private float originalRawY;
        private float originalRawX;
        private float viewOffsetX;
        private float viewOffsetY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no window from G(0) the touch is left unhandled.
            Window window = G(0);
            if (window == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    originalRawX = event.getRawX();
                    originalRawY = event.getRawY();
                    // The offsets keep the grab point under the finger: with the window at x 100
                    // and a press at raw x 150 the offset is -50, so moving the finger to 400
                    // places the window at 350.
                    viewOffsetX = miniPlayerX - originalRawX;
                    viewOffsetY = miniPlayerY - originalRawY;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    int viewWidth = v.getWidth();
                    int viewHeight = v.getHeight();
                    Point point = new Point();
                    DeviceUtils.getDisplaySize(MediaPlayerWindow.this, point);
                    int maxX = point.x;
                    // Usable height leaves out the status and navigation bars, e.g. 1920 - 63 -
                    // 126 = 1731, so a 200 px tall view is clamped to y between 0 and 1531.
                    int maxY = point.y - TetheringAlertWindow.getStatusBarHeight(MediaPlayerWindow.this) - DeviceUtils.getNavigationBarHeight(MediaPlayerWindow.this);
                    float newViewX = event.getRawX() + viewOffsetX;
                    newViewX = Math.max(0, newViewX);
                    newViewX = Math.min(maxX - viewWidth, newViewX);

                    float newViewY = event.getRawY() + viewOffsetY;
                    newViewY = Math.max(0, newViewY);
                    newViewY = Math.min(maxY - viewHeight, newViewY);
                    // Stored so minimizeToMiniPlayer reopens the mini player where it was left.
                    miniPlayerX = (int) newViewX;
                    miniPlayerY = (int) newViewY;
                    window.c().c(miniPlayerX, miniPlayerY).a();
                    return true;

                case MotionEvent.ACTION_UP:
                    float finalRawX = event.getRawX();
                    float finalRawY = event.getRawY();
                    float deltaX = finalRawX - originalRawX;
                    float deltaY = finalRawY - originalRawY;
                    // A short movement counts as a tap that restores the full player
                    if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                        // A release 6 px across and 8 px down from the press expands the window;
                        // 12 px along either axis keeps it as a drag.
                        return expandWindow();
                    } else {
                        return true;
                    }

                default:
                    return false;
            }
        }
    };

    private final AdConfig defaultAdConfig = new AdConfig();

    private AdConfig adConfig = defaultAdConfig;

    /**
     * Empty string when extras has no title.
     */
    private String getMediaTitle() {
        return extras.getString(ITEM_TITLE, "");
    }

    /**
     * extras becomes null when a request bundle lacks WEB_VIDEO_BUNDLE_ITEM, since getParcelable
     * then returns null, hence this guard.
     */
    private String getWebUrl() {
        if (extras == null) return null;
        return extras.getString("com.teltetix.remote.webUrl");
    }

    /**
     * Reads the flag saveGuideShown writes after the first hide; false until then, which makes O
     * launch the guide.
     */
    private boolean isGuideShown() {
        SharedPreferences pref = getSharedPreferences("mediaplayer_guide", Context.MODE_PRIVATE);
        return pref.getBoolean("mediaplayer_guide_init", false);
    }

    // Callbacks from player
    @Override
    public void mediaPlayerTimeDidChange(final MediaPlayerApi api, final long time) {
        // Posted to the main looper so the view updates run on the UI thread whichever thread
        // delivers the callback.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!controlsVisible) return;
                // During a drag only the controls refresh; the stored time and thumb stay where
                // the user holds them. The assignment also updates currentTime before it is shown.
                if (!seeking) {
                    updateProgress(currentTime = time);
                }
                showControls();
            }
        });
    }

    @Override
    public void onSourceChanged(MediaItemInfo currentInfo) {

    }

    @Override
    public void mediaPlayerDurationIsReady(final MediaPlayerApi api, final long duration) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared so the new item can trigger its own history upload in updateProgress.
                historyUploaded = false;
                // On a DemoDeviceInfo device the local video view is shown only once the source
                // reports ready.
                if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    if (mediaSource != null && mediaSource.isReady()) {
                        videoView.setVisibility(View.VISIBLE);
                    } else {
                        videoView.setVisibility(View.INVISIBLE);
                    }
                }
                // A duration means playback is running, so any pending retry is dropped and the
                // bar restarts at 0 of the new length.
                retryCount = 0;
                MediaPlayerWindow.this.duration = duration;
                MediaPlayerWindow.this.currentTime = 0;
                updateProgress(0);
                showControls();
            }
        });
    }

    /**
     * Shared by the hide button, the back key and the home and recent-apps presses; it does
     * nothing while scheduleCloseButton keeps the close button disabled.
     */
    private void onHideClicked() {
        if (closeButton.isEnabled()) {
            minimizeToMiniPlayer();
        }
    }

    private void collapsePlaylistSheet() {
        // BottomSheetBehavior only accepts STATE_HIDDEN when hideable, so the flag is turned on
        // before the state change.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void showControls() {
        // Reached from time, duration and stop callbacks, so clearing navigating here lets the
        // next or previous button work again once the player responds.
        navigating = false;
        if (playerControls != null && controlsVisible) {
            playerControls.setVisibility(View.VISIBLE);
        }
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing when G(0) gives no window.
     */
    private void hideSystemUi() {
        Window window = G(0);
        if (window == null) {
            return;
        }
        window.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showSystemUi() {
        Window window = G(0);
        if (window == null) {
            return;
        }
        window.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void increaseVolume() {
        DeviceManager.getInstance().increaseVolume();
    }

    /**
     * Binds views from contentView, so f must inflate the layout before calling it; the duration
     * format strings are read once and kept across calls.
     */
    private void initViews() {
        if (durationFormatShort == null) {
            durationFormatShort = getString(R.string.durationformatshort);
        }
        if (durationFormatLong == null) {
            durationFormatLong = getString(R.string.durationformatlong);
        }
        controlPadImage = (ImageView) contentView.findViewById(R.id.iv_control_pad);
        playerControls = contentView.findViewById(R.id.player_controls);
        bufferingIndicator = contentView.findViewById(R.id.buffering_indicator);
        mediaNameTextView = (TextView) contentView.findViewById(R.id.textView_media_name);
        mediaNameTextView.setSelected(true);
        elapseTextView = (TextView) contentView.findViewById(R.id.textView_elapse);
        remainingTextView = (TextView) contentView.findViewById(R.id.textView_remaining);
        playPauseButton = (Button) contentView.findViewById(R.id.button_play_pause);
        drawerLayout = contentView.findViewById(R.id.drawer_layout);

        miniPlayerView = contentView.findViewById(R.id.mini_media_player);
        miniPlayerView.setOnTouchListener(miniPlayerTouchListener);

        bottomSheetLayout = contentView.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);

        playlistView = (ListView) contentView.findViewById(R.id.now_playing_list);
        playlistView.setBackgroundColor(getResources().getColor(R.color.background_media_item_list_fragment_color));
        // draw line between items
        playlistView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.music_list_divider));
        playlistView.setDividerHeight(1);
        // Pauses image loading only while the list flings, not during ordinary scrolling.
        PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoaderHolder.getImageLoader(this), false, true);
        playlistView.setOnScrollListener(scrollListener);

        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the row at the index getVolume() reports, the same index highlightItem
                // marks, is ignored; any other row shows buffering and goes to setPlayMode.
                if (isServiceReady() && position != mediaService.getVolume()) {
                    showBuffering();
                    mediaService.setPlayMode(position);
                }
            }
        });

        nowPlayingButton = (ImageButton) contentView.findViewById(R.id.btn_now_playing);
        nowPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaylistSheet();
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        // Each pad button gets both a click listener for the action and controlTouchListener for
        // the pressed image; the touch listener does not consume the event, so both run.
        playPauseButton.setOnTouchListener(controlTouchListener);
        volumeDownButton = contentView.findViewById(R.id.button_volume_down);
        volumeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady()) {
                    mediaService.decreaseVolume();
                }
            }
        });
        volumeDownButton.setOnTouchListener(controlTouchListener);
        volumeUpButton = contentView.findViewById(R.id.button_volume_up);
        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady()) {
                    mediaService.increaseVolume();
                }
            }
        });
        volumeUpButton.setOnTouchListener(controlTouchListener);
        seekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        nextButton = (Button) contentView.findViewById(R.id.media_streaming_next);
        nextButton.setOnTouchListener(controlTouchListener);
        previousButton = (Button) contentView.findViewById(R.id.media_streaming_previous);
        previousButton.setOnTouchListener(controlTouchListener);

        hideButton = (ImageView) contentView.findViewById(R.id.btn_hide);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHideClicked();
            }
        });
        closeButton = (ImageView) contentView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });
        videoView = (TextureView) contentView.findViewById(R.id.videoview);
        // A confirmed single tap, not a double tap, toggles fullscreen.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleFullscreen();
                return true;
            }
        });
        rootContainer = (RelativeLayout) contentView.findViewById(R.id.root_container);
        rootContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taps toggle fullscreen only on a DemoDeviceInfo device with a source; otherwise
                // false lets the touch pass to other views.
                if (mediaSource != null && DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo)
                    return gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // Home and recent-apps presses minimize like the back key; watching starts in T and stops
        // in O.
        homeWatcher = new HomeWatcher(this);
        homeWatcher.setListener(new HomeKeyListener() {
            @Override
            public void onHomePressed() {
                onHideClicked();
            }

            @Override
            public void onRecentAppsPressed() {
                onHideClicked();
            }
        });

        thumbLayout = contentView.findViewById(R.id.media_thumb_layout);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the sheet is resized only on the first layout pass.
                thumbLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                Log.d(TAG, "onGlobalLayout: " + thumbLayout.getWidth() + " h " + thumbLayout.getHeight());
                ViewGroup.LayoutParams layoutParams = bottomSheetLayout.getLayoutParams();
                // The sheet is made as tall as the thumbnail area plus the status bar, e.g. 600 +
                // 63 = 663 px.
                layoutParams.height = thumbLayout.getHeight() + TetheringAlertWindow.getStatusBarHeight(getApplicationContext());
                bottomSheetLayout.setLayoutParams(layoutParams);
                bottomSheetLayout.invalidate();
            }
        };

        thumbLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Bound in initViews; clicks change volume through the service, unlike the hardware keys in P,
     * which go through DeviceManager.
     */
    private View volumeDownButton;
    private View volumeUpButton;

    private boolean hasPendingRetry() {
        return retryCount > 0;
    }

    /**
     * Package-visible for SeekBarListener: mediaUrl is set for single items and playlistData for
     * lists, so either one with a ready service allows a seek.
     */
    final boolean hasPlayableMedia() {
        return isServiceReady() && (mediaUrl != null || playlistData != null);
    }

    /**
     * The navigating flag drops repeated presses until a player callback reaches showControls;
     * buffering shows until then.
     */
    private void playNext() {
        if (!isServiceReady()) {
            return;
        }
        if (navigating) {
            return;
        }
        navigating = true;
        showBuffering();
        // The analytics label is the item category from the playback bundle, or "default" when it
        // has none.
        GaTracker.sendEvent("media", "playnext", getPlaybackBundle().getString(ITEM_CATEGORY) != null ? getPlaybackBundle().getString(ITEM_CATEGORY) : "default");
        mediaService.playNext();
    }

    /**
     * Buckets a value with strict upper bounds of 300, 600, 1800, 3600 and 7200, e.g. 450 gives "<
     * 10 minutes" and exactly 3600 gives "< 2 hours"; SeekTask uses it as the seek analytics
     * label.
     */
    static String formatDurationHint(long duration) {
        if (duration < 300) {
            return "< 5 minutes";
        }
        if (duration < 600) {
            return "< 10 minutes";
        }
        if (duration < 1800) {
            return "< 30 minutes";
        }
        if (duration < 3600) {
            return "< 1 hour";
        }
        if (duration < 7200) {
            return "< 2 hours";
        }
        return "> 2 hours";
    }

    /**
     * Used on devices without playlist support; clears any retry state before the new play
     * request.
     */
    private void playFromStart(String mediaUrl) {
        retryCount = 0;
        mediaNameTextView.setText(getMediaTitle());
        playUrl(mediaUrl);
    }

    private void playUrl(String mediaUrl) {
        if (mediaUrl == null) return;
        Uri uri = Uri.parse(mediaUrl);
        // The analytics label is the URL's host, or its scheme when the URL has no host; it is
        // sent before the service check, so a play attempt is counted even if nothing starts.
        GaTracker.sendEvent("media", "play", uri.getHost() != null ? uri.getHost() : uri.getScheme());
        if (!isServiceReady()) {
            return;
        }
        mediaService.setPlayer(mediaSource);
        mediaService.setPlayMode(startIndex);
        // startIndex applies only to the first play request after a server playlist arrives.
        startIndex = 0;
        showBuffering();
        // Close and hide stay disabled for a while on a PigeonDeviceInfo device;
        // mediaPlayerDidStart or an unknown-URL error enables them sooner.
        scheduleCloseButton();
    }

    /**
     * PLAYING pauses and PAUSED resumes, with the pad image updated only if the service reports
     * success; STOPPED restarts from mediaUrl; any other state changes nothing.
     */
    private void togglePlayPause() {
        if (!isServiceReady()) {
            return;
        }
        if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
            boolean succeed = mediaService.pausePlayback();
            if (succeed) {
                controlPadImage.setImageResource(R.drawable.ic_mp_control);
            }
        } else if (mediaService.getPlaybackState() == MediaPlayerApi.State.PAUSED) {
            boolean succeed = mediaService.resumePlayback();
            if (succeed) {
                controlPadImage.setImageResource(R.drawable.ic_mp_control_paused);
            }
        } else if (mediaService.getPlaybackState() == MediaPlayerApi.State.STOPPED) {
            resumePlayback();
        }
        // Refreshes the notification so its play/pause action icon follows the new state.
        updateNotification();
    }

    /**
     * Used on devices that support playlists: the whole playlist text goes to the service as its
     * source, and the service chooses the item.
     */
    private void playSingleUrl(String playListData) {
        if (playListData == null || !isServiceReady()) {
            return;
        }
        mediaNameTextView.setText(getMediaTitle());
        mediaService.setPlayer(mediaSource);
        mediaService.setSource(playListData);
        scheduleCloseButton();
    }

    /**
     * Restores the full-screen portrait layout at (0, 0), shows the player drawer and hides the
     * mini player; returns false only when G(0) gives no window.
     */
    private boolean expandWindow() {
        Window window = G(0);
        if (window == null) {
            return false;
        }
        WindowManager.LayoutParams params = window.getLayoutParams();
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.x = 0;
        params.y = 0;
        window.c().a();
        drawerLayout.setVisibility(View.VISIBLE);
        miniPlayerView.setVisibility(View.GONE);
        return true;
    }

    /**
     * Derived from the class hash, so each call in one process returns the same id and every
     * notify replaces the previous player notification.
     */
    private int getNotificationId() {
        return getClass().hashCode() - 1;
    }

    /**
     * Order matters: playback stops and the standby image is requested before the player is
     * released and the service unbound and stopped, and the URL state is cleared last so later
     * resume calls do nothing.
     */
    private void releaseService() {
        if (isServiceReady()) mediaService.stopPlayback();
        // The standby image is skipped when the API manager is not connected or is in capture
        // state.
        if (DeviceManager.getInstance().getApiManager().isConnected() && DeviceManager.getInstance().getApiManager().currentState() != ApiManager.ConnectionState.CAPTURE)
            StreamingHelper.startStandbyImage(this);
        if (isServiceReady()) mediaService.releasePlayer(null);
        // mediaService is cleared only when the service was bound, after which isServiceReady()
        // reports false.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            mediaService = null;
        }

        Intent intent = new Intent(this, MediaPlayListService.class);
        stopService(intent);
        mediaUrl = null;
        playlistData = null;
    }

    /**
     * Set by handleStreamError; the next R call then starts and binds the service again instead of
     * reusing the current one.
     */
    private boolean restartPending = false;

    /**
     * Binding finishes asynchronously, so work that needs the service (listener registration,
     * auto-play, enabling controls) runs here rather than in R.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logVerbose(TAG, "onServiceConnected");

            MediaPlayListService.LocalBinder binder = (MediaPlayListService.LocalBinder) service;
            mediaService = binder.getService();
            serviceBound = true;
            // Registers display, connection, state and playlist listeners and loads any playlist
            // the service already holds.
            attachToService();
            if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                if (mediaSource != null && mediaSource.isReady()) {
                    videoView.setVisibility(View.VISIBLE);
                    DeviceManager.getInstance().getApiManager().setPreviewView(videoView);
                } else {
                    videoView.setVisibility(View.INVISIBLE);
                    DeviceManager.getInstance().getApiManager().setPreviewView(null);
                }
            }
            // Starts playback now if the request asked for auto-play, since R could not do it
            // before the service was bound.
            onPlaybackResumed();
            if (mediaUrl != null && isServiceReady()) {
                seekBar.setEnabled(true);
                playPauseButton.setEnabled(true);
                controlPadImage.setImageResource(R.drawable.ic_mp_control_paused);
                if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                    controlPadImage.setImageResource(R.drawable.ic_mp_control_paused);
                } else {
                    controlPadImage.setImageResource(R.drawable.ic_mp_control);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.logVerbose(TAG, "onServiceDisconnected");
            // Listeners are removed before mediaService is cleared, so the service holds no
            // reference to this window.
            mediaService.removeStateListener(MediaPlayerWindow.this);
            mediaService.removePlayListListener(MediaPlayerWindow.this);
            mediaService = null;
            serviceBound = false;
        }
    };
    /**
     * Partial wake lock held while a request is active; R acquires it and L releases it.
     */
    private PowerManager.WakeLock wakeLock = null;

    private void acquireWakeLock() {
        // A lock already held is kept as is, so repeated requests never stack locks.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaService");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Nulling the field lets the next acquireWakeLock create a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Resets the header and controls to visible and sets video, button and seek bar states from
     * the current source, URL and playback state; called from f, T and R.
     */
    private void refreshView() {
        controlsVisible = true;
        contentView.findViewById(R.id.header).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.player_controls).setVisibility(View.VISIBLE);
        if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
            if (mediaSource != null && mediaSource.isReady()) {
                // controlsVisible was set true at the top, so a ready demo source always switches
                // to fullscreen here.
                if (controlsVisible) {
                    toggleFullscreen();
                }
                videoView.setVisibility(View.VISIBLE);
                DeviceManager.getInstance().getApiManager().setPreviewView(videoView);
            } else {
                videoView.setVisibility(View.INVISIBLE);
                videoView.setSurfaceTextureListener(null);
                DeviceManager.getInstance().getApiManager().setPreviewView(null);
            }
        } else {
            videoView.setVisibility(View.INVISIBLE);
        }
        if (mediaUrl != null && isServiceReady()) {
            playPauseButton.setEnabled(true);
            seekBar.setEnabled(true);
            if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
                // While playing, buffering shows until the next time, duration or stop callback
                // hides it through showControls.
                showBuffering();
                controlPadImage.setImageResource(R.drawable.ic_mp_control_paused);
            } else {
                controlPadImage.setImageResource(R.drawable.ic_mp_control);
            }
        } else {
            playPauseButton.setEnabled(false);
            seekBar.setEnabled(false);
        }
        updateProgress(currentTime);
        // A missing playback bundle hides the buttons the same way as a false SHOW_PREVIOUS_NEXT.
        if (getPlaybackBundle() == null || !getPlaybackBundle().getBoolean(SHOW_PREVIOUS_NEXT, false)) {
            nextButton.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playNext();
                }
            });
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPrevious();
                }
            });
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before O continues.
     */
    private void saveGuideShown(boolean hasShown) {
        SharedPreferences pref = getSharedPreferences("mediaplayer_guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("mediaplayer_guide_init", hasShown);
        edit.commit();
    }

    /**
     * Copies the current URL, duration, result code, title and thumbnail into extras, re-putting
     * the web URL and title read from it.
     */
    private void saveState(int result) {
        extras.putString("com.teltetix.remote.webUrl", getWebUrl());
        extras.putString(VIDEO_URL, mediaUrl);
        extras.putLong(VIDEO_DURATION, duration);
        extras.putInt(VIDEO_RESULT, result);
        extras.putString(ITEM_TITLE, getMediaTitle());
        extras.putString(ITEM_THUMBNAIL, getThumbnail());
        // The sid is written only when non-empty, so an earlier non-empty value is never
        // overwritten with an empty one.
        if (getSid() != null && !getSid().isEmpty()) {
            extras.putString(ITEM_SID, getSid());
        }
    }

    /**
     * Sends a player event of the given type over the JS bridge; only server playlist sessions
     * with a recorded start time report anything.
     */
    private void reportEvent(String type) {
        if (!(mediaSource instanceof ServerPlaylistPlayer)) {
            Log.d(TAG, "Only MediaControlOverPlayList should handle this");
            return;
        }
        // A start time of 0 means no session is active, e.g. after L has reset the tracker.
        if (eventTracker.getStartTime() == 0) {
            Log.d(TAG, "invalid start time");
            return;
        }

        try {
            JSONObject info = eventTracker.buildEvent(type);
            JSONObject paramJSONObject = info;
            // The handler's reply is only logged.
            JsBridge2.getInstance().sendToHandler("onMediaPlayerEvent", paramJSONObject.toString(), new JsBridge.JsHandler() {
                @Override
                public void handle(String paramString, JsBridge.JsResponder paramJsResponder) {
                    Log.d(TAG, "handle: " + paramString);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }

    private void showWindowAtTop() {
        a0(0);
    }

    /**
     * Made non-hideable while expanded so the sheet cannot be swiped away; collapsePlaylistSheet
     * makes it hideable again.
     */
    private void expandPlaylistSheet() {
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void showBuffering() {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the session for a restart, so the next request rebinds the service; an external stream
     * error listener replaces the built-in toast handling.
     */
    private void handleStreamError(int errorCode, String errorMsg) {
        restartPending = true;
        // After an invalid URL the close button is enabled at once rather than waiting for the
        // delayed enabler.
        if (errorCode == HTTP_VIDEO_CODE_UNKNOWN_URL) {
            enableCloseButtonSoon();
        }

        if (streamErrorListener != null) {
            streamErrorListener.onStreamError(errorCode);
        } else {
            showError(errorCode, errorMsg);
        }
    }

    /**
     * Shrinks the window to a wrap-content mini player at the stored position and reports a HIDE
     * event; returns true at once if the mini player is already visible.
     */
    private boolean minimizeToMiniPlayer() {
        if (miniPlayerView.getVisibility() == View.VISIBLE) {
            return true;
        }
        drawerLayout.setVisibility(View.GONE);
        miniPlayerView.setVisibility(View.VISIBLE);
        Window window = G(0);
        if (window == null) {
            return false;
        }
        reportEvent("HIDE");
        // First minimize places the mini player at the bottom left corner
        if (miniPlayerX == 0 && miniPlayerY == 0) {
            Point screenSize = new Point();
            DeviceUtils.getDisplaySize(this, screenSize);
            // e.g. a 1920 px display with a 63 px status bar and a 126 px navigation bar gives
            // 1731, and a 240 px tall drawable puts the mini player at y 1491.
            int screenHeight = screenSize.y - TetheringAlertWindow.getStatusBarHeight(this) - DeviceUtils.getNavigationBarHeight(this);
            miniPlayerY = screenHeight - miniPlayerView.getDrawable().getIntrinsicHeight();
            miniPlayerX = 0;
        }
        WindowManager.LayoutParams params = window.getLayoutParams();
        // Orientation is unlocked while minimized; expandWindow locks it back to portrait.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.x = miniPlayerX;
        params.y = miniPlayerY;
        window.c().a();
        c0(window);
        return true;
    }

    /**
     * Posts the notification only after the artwork load finishes, with the loaded image on
     * success or the default album icon on failure or cancel.
     */
    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = buildNotification();
        ImageLoaderHolder.getImageLoader(this).loadImage(artworkUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Skipped once the service is gone, so a late image load does not post a
                // notification after the player has been released.
                if (isServiceReady()) {
                    // Cached for v, which builds the notification again without waiting for a
                    // load.
                    thumbnailBitmap = loadedImage;
                    builder.setLargeIcon(loadedImage);
                    Notification notification = builder.build();
                    notificationManager.notify(getNotificationId(), notification);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (isServiceReady()) {
                    Notification notification = builder.build();
                    notificationManager.notify(getNotificationId(), notification);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (isServiceReady()) {
                    Notification notification = builder.build();
                    notificationManager.notify(getNotificationId(), notification);
                }
            }
        });
    }

    /**
     * The pending enabler is removed first so it does not run against a closed window.
     */
    private void closeWindow() {
        mainHandler.removeCallbacks(closeButtonEnabler);
        c(0);
    }

    /**
     * duration is -1 after a stop or failure as well as for a live source, so this also holds in
     * those states.
     */
    private final boolean isLiveStream() {
        return duration == -1;
    }

    /**
     * Needs a bound service; listeners are added before the current playlist is read, so later
     * playlist changes also reach onItemsChanged and onPlaybackEnd.
     */
    private void registerListeners() {
        if (!isServiceReady()) {
            return;
        }
        mediaService.addStateListener(this);
        mediaService.addPlayListListener(this);
        if (mediaService.getPlayList() != null) {
            updatePlaylist(mediaService.getPlayList());
        }
    }

    private StreamErrorListener streamErrorListener;

    /**
     * Cancels the delayed enabler and, if the button is disabled, enables it on the next pass of
     * the main loop instead of after the full delay.
     */
    private void enableCloseButtonSoon() {
        mainHandler.removeCallbacks(closeButtonEnabler);
        if (!closeButton.isEnabled()) {
            mainHandler.post(closeButtonEnabler);
        }
    }

    /**
     * When DeviceManager provides one, it receives stream error codes in place of showError's
     * toast and follow-up.
     */
    public interface StreamErrorListener {
        void onStreamError(int errorCode);
    }

    private void decreaseVolume() {
        DeviceManager.getInstance().decreaseVolume();
    }

    private class AdConfig {
        private static final String DEFAULT_AD_UNITID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        private static final String DEFAULT_AD_VENDOR = "admob";
        private String adunitid = DEFAULT_AD_UNITID;
        private int display = 6;
        private String advendor = DEFAULT_AD_VENDOR;

    }

    /**
     * Runs on mainHandler, either delayed by scheduleCloseButton or posted at once by
     * enableCloseButtonSoon.
     */
    private class CloseButtonEnabler implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "enable close button");
            closeButton.setEnabled(true);
        }
    }

    /**
     * Filled by onItemSelected with the selected item's paths, title, thumbnail and sid.
     */
    private class MediaInfo {
        public String path;
        public String url;
        public String title;
        public String thumbnail;
        public String id;
    }

    /**
     * Checks the row and scrolls it to the top of the list.
     */
    private void highlightItem(int position) {
        playlistView.setItemChecked(position, true);
        playlistView.smoothScrollToPositionFromTop(playlistView.getCheckedItemPosition(), 0);
    }

    /**
     * Maps the error code to a message, adds the error code parsed from the log, and after the
     * toast either closes the window or moves on to the next item.
     */
    private void showError(int errorCode, String errorLog) {
        // Without an activity there is nothing to show a toast on, so the error is dropped.
        if (getActivity() == null) {
            return;
        }
        int errorMessageId = R.string.message_media_streaming_falied;
        switch (errorCode) {
            case HTTP_VIDEO_CODE_HTTP_CONNECTION_ERROR:
                errorMessageId = R.string.message_streaming_initialization_failed;
                break;
            case 3:
                errorMessageId = R.string.message_streaming_occupied_by_other_user;
                break;
            case 4:
                errorMessageId = R.string.message_streaming_occupied_by_other_streaming;
                break;
            case HTTP_VIDEO_CODE_NOT_SUPPORT_VIDEO_CORRUPT:
                errorMessageId = R.string.message_unsupported_corrupted_file;
                break;
            case 6:
                errorMessageId = R.string.message_streaming_aborted;
                break;
            case HTTP_VIDEO_CODE_UNKNOWN_URL:
                errorMessageId = R.string.message_streaming_invalid_url;
                break;
        }
        Gson gson = new Gson();
        String userErrorCode = "";
        // The log is parsed as a StreamingError JSON object; a null log gives null and leaves the
        // suffix empty.
        StreamingError mediaError = gson.fromJson(errorLog, StreamingError.class);
        if (mediaError != null) {
            userErrorCode = "(" + mediaError.getErcode() + ")";
        }
        // e.g. a log whose ercode is 12 yields the localized message followed by "(12)".
        final String msg = getString(errorMessageId) + userErrorCode;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                if (mediaService != null) {
                    ArrayList list = mediaService.getPlayList();
                    // With no playlist or at the last index (getVolume() returning 2 for a
                    // three-item list) the window closes, otherwise the next item plays; both
                    // happen only on devices without playlist support.
                    if (list == null || mediaService.getVolume() == list.size() - 1) {
                        if (!DeviceManager.getInstance().supportsPlaylist()) {
                            closeWindow();
                        }
                    } else {
                        if (!DeviceManager.getInstance().supportsPlaylist()) {
                            mediaService.playNext();
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty or null list clears the playlist UI on the caller's thread; a non-empty one
     * rebuilds the adapter on the main looper.
     */
    private void updatePlaylist(final ArrayList playList) {
        if (playList == null || playList.size() <= 0) {
            nowPlayingButton.setVisibility(View.INVISIBLE);
            collapsePlaylistSheet();
            playlistView.setAdapter(null);
            return;
        }
        // The list is captured by the posted runnable, so the adapter shows the list as passed in.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateNavButtons(playList);
                MediaListAdapter adapter = new MediaListAdapter(MediaPlayerWindow.this, playList);
                nowPlayingButton.setVisibility(View.VISIBLE);
                playlistView.setAdapter(adapter);
                int selected = isServiceReady() ? mediaService.getVolume() : 0;
                highlightItem(selected);
                // A ready demo source keeps the sheet collapsed so the video stays visible; every
                // other case opens the sheet.
                if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    if (mediaSource != null && mediaSource.isReady()) {
                        collapsePlaylistSheet();
                    } else {
                        expandPlaylistSheet();
                    }
                } else {
                    expandPlaylistSheet();
                }
            }
        });
    }

    private void scheduleCloseButton() {
        // Keeps the close button disabled for a while after playback starts on a Pigeon device
        if (DeviceManager.getInstance().getDeviceInfo() instanceof PigeonDeviceInfo) {
            closeButton.setEnabled(false);
            // Removing the earlier enabler first restarts the 15000 ms (15 s) wait from now
            // instead of letting an older timer enable the button early.
            mainHandler.removeCallbacks(closeButtonEnabler);
            mainHandler.postDelayed(closeButtonEnabler, 15000);
        }
    }

    /**
     * Called from updatePlaylist on the main looper with a non-empty list.
     */
    private void updateNavButtons(ArrayList playList) {
        // A server playlist with a single item has nothing to navigate
        if (playList.size() == 1 && mediaSource instanceof ServerPlaylistPlayer) {
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            previousButton.setEnabled(true);
        }

    }

    /**
     * Timeouts are removed before the views are destroyed, so a pending timeout cannot touch a
     * destroyed ad view.
     */
    private void destroyAds() {
        // Destroy AdManager
        if (adManagerView != null) {
            uiHandler.removeCallbacks(adManagerTimeout);
            adManagerTimeout = null;
            thumbLayout.removeView(adManagerView);
            ((AdManagerAdView) adManagerView).destroy();
            adManagerView = null;
        }

        // Destroy AdMob
        if (adMobView != null) {
            uiHandler.removeCallbacks(adMobTimeout);
            adMobTimeout = null;
            thumbLayout.removeView(adMobView);
            ((AdView) adMobView).destroy();
            adMobView = null;
        }
    }

    /**
     * Same guards as playNext: a bound service and no navigation already in flight.
     */
    private void playPrevious() {
        if (!isServiceReady()) return;
        if (navigating) return;
        navigating = true;
        showBuffering();
        GaTracker.sendEvent("media", "playprevious", getPlaybackBundle().getString(ITEM_CATEGORY) != null ? getPlaybackBundle().getString(ITEM_CATEGORY) : "default");
        mediaService.playPrevious();
    }

    /**
     * Full-screen, portrait-locked, hardware-accelerated window parameters at (0, 0).
     */
    @Override
    public StandOutWindow.StandOutLayoutParams u(int id, Window window) {
        StandOutWindow.StandOutLayoutParams params = new StandOutWindow.StandOutLayoutParams(id, StandOutWindow.StandOutLayoutParams.MATCH_PARENT, StandOutWindow.StandOutLayoutParams.MATCH_PARENT, 0, 0);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        return params;
    }

    /**
     * Package-visible so SeekBarListener can update the labels during a drag; it also decides the
     * one history upload for server playlists.
     */
    final void updateProgress(long currentPosition) {
        if (seekBar != null) {
            // A duration of -1 or 0 leaves the bar disabled.
            seekBar.setMax((int) duration);
            seekBar.setProgress((int) currentPosition);
            if (duration > 0) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
            }
        }
        if (elapseTextView != null) {
            // Values under 3600 use the short format, e.g. 125, while 4000 uses the long one.
            elapseTextView.setText(AppExitHelper.formatDuration(currentPosition < 3600 ? durationFormatShort : durationFormatLong, currentPosition));
        }
        if (remainingTextView != null) {
            // With duration 4000 and position 125 the remaining 3875 is at least 3600, so it uses
            // the long format.
            remainingTextView.setText("-" + AppExitHelper.formatDuration(duration - currentPosition < 3600 ? durationFormatShort : durationFormatLong, duration - currentPosition));

            if (duration > 0)
                remainingTextView.setVisibility(View.VISIBLE);
            else
                remainingTextView.setVisibility(View.INVISIBLE);
        }
        final int HISTORY_VALID_DURATION =  getResources().getInteger(R.integer.HISTORY_VALID_DURATION);
        // The position is multiplied by 1000 before the comparison, e.g. 30 becomes 30000; the
        // upload happens once per item, for server playlists only, using the checked row's item.
        if (!historyUploaded && currentPosition * 1000 > HISTORY_VALID_DURATION && mediaSource instanceof ServerPlaylistPlayer) {
            historyUploaded = true;
            VideoMediaItem playingItem = (VideoMediaItem) playlistView.getAdapter().getItem(playlistView.getCheckedItemPosition());
            if (playingItem != null) {
                Log.d(TAG, "Upload history for " + playingItem.getTitle() + " , page: " + playingItem.getPage());
                EZChannelHelper.addToHistory(getActivity(), playingItem);
            } else {
                Log.e(TAG, "Try to upload hisotory but current media is null!");
            }
        }
    }

    /**
     * Runs only when a request asked for auto-play; the flag is cleared first so later calls do
     * not restart playback.
     */
    private void onPlaybackResumed() {
        if (isServiceReady() && mediaUrl != null) {
            if (autoPlay) {
                autoPlay = false;
                startPlayback();
                // A saved position of 42 gives seekTo(42); 0 means start from the beginning with
                // no seek.
                if (currentTime != 0 && hasPlayableMedia()) {
                    mediaService.seekTo((int) currentTime);
                }
            }
        }
    }

    /**
     * On a DemoDeviceInfo device whose video view has no surface yet, waits for the surface before
     * handing the view to the API manager as the preview.
     */
    private void setupSurface() {
        if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
            if (videoView != null && videoView.getSurfaceTexture() == null) {
                videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // One-shot: the listener removes itself once the surface exists.
                        videoView.setSurfaceTextureListener(null);
                        DeviceManager.getInstance().getApiManager().setPreviewView(videoView);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            }
        }
    }

    /**
     * Hides or shows the header, controls and system UI together and flips controlsVisible; while
     * hidden, mediaPlayerTimeDidChange skips updates.
     */
    private void toggleFullscreen() {
        if (controlsVisible) {
            contentView.findViewById(R.id.header).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.player_controls).setVisibility(View.INVISIBLE);
            hideSystemUi();
        } else {
            contentView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.player_controls).setVisibility(View.VISIBLE);
            showSystemUi();
        }
        controlsVisible = !controlsVisible;
    }

    /**
     * L and onConnectionFailed remove the display and connection listeners again;
     * onServiceDisconnected removes the service listeners.
     */
    private void attachToService() {
        DeviceManager.getInstance().getApiManager().addDisplayListener(this);
        DeviceManager.getInstance().getApiManager().addConnectionManager(this);
        registerListeners();
    }

    private void togglePlaylistSheet() {
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            expandPlaylistSheet();
        } else {
            collapsePlaylistSheet();
        }
    }

    /***************************************
     * StandOutWindow *
     ***************************************
     */

    @Override
    public String j() {
        return "MediaPlayer";
    }

    @Override
    public int i() {
        return R.drawable.ic_notification;
    }

    /**
     * Inflates the player layout into the frame and takes the notification texts from y(id) and
     * x(id); initViews must run before refreshView, which reads the views it binds.
     */
    @Override
    public void f(int id, FrameLayout frameLayout) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.media_streaming, frameLayout, true);
        notificationTitle = y(id);
        notificationText = x(id);
        initViews();
        refreshView();
    }

    /**
     * Delegates to closeWindow, which also cancels the close button timer.
     */
    @Override
    public void g() {
        closeWindow();
    }

    /**
     * Fixed text, used as the initial notification text in f.
     */
    @Override
    public String x(int id) {
        return "Click to show the MediaPlayer";
    }

    @Override
    public Intent w(int id) {
        return StandOutWindow.D(this, MediaPlayerWindow.class, id);
    }

    @Override
    public Animation k(int id) {
        return null;
    }

    @Override
    public Animation r(int id) {
        return null;
    }

    /**
     * Builds the notification with the cached artwork when updateNotification has loaded one.
     */
    @Override
    public Notification v(int id) {
        Notification.Builder builder = buildNotification();
        if (thumbnailBitmap != null) {
            builder.setLargeIcon(thumbnailBitmap);
        }

        return builder.build();
    }

    /**
     * Each intent targets this service with the given action; onStartCommand handles the previous,
     * play/pause and next actions.
     */
    private PendingIntent createActionIntent(String action) {
        Intent intent = new Intent(this, MediaPlayerWindow.class);
        intent.setAction(action);
        return PendingIntents.getServicePendingIntent(this, 0, intent, 0);
    }

    /**
     * Close path: releases the wake lock, clears DeviceManager's hooks, reports CLOSE before the
     * tracker is reset, stops the streamer, restores the previous API state and releases the
     * service before the superclass closes the window.
     */
    @Override
    public boolean L(int id, Window window) {
        releaseWakeLock();
        DeviceManager.getInstance().setStreamErrorListener(null);
        DeviceManager.getInstance().onPlayerClosed();
        reportEvent("CLOSE");
        eventTracker.reset();
        MediaCounter.getInstance().flush();
        DeviceManager.getInstance().getApiManager().removeDisplayListener(this);
        DeviceManager.getInstance().getApiManager().removeConnectionManager(this);
        DeviceManager.getInstance().getApiManager().stopStreamer();
        DeviceManager.getInstance().getApiManager().restorePreviousState();
        releaseService();
        mediaUrl = null;
        return super.L(id, window);
    }

    /**
     * Hide path: restores the system UI, tells DeviceManager only while this app is in the
     * foreground, collapses the sheet, stops the home watcher and destroys the ads.
     */
    @Override
    public boolean O(int id, Window window) {
        showSystemUi();

        if (isAppForeground()) {
            DeviceManager.getInstance().onPlayerHidden();
        }
        if (drawerLayout != null) {
            collapsePlaylistSheet();
        }
        homeWatcher.stopWatching();
        destroyAds();

        // Show the guide once, the first time the player is hidden
        if (!isGuideShown()) {
            final Intent intent = new Intent(this, MediaPlayerGuideActivity.class);
            // A service context has no task of its own, so starting an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            saveGuideShown(true);
        }
        return super.O(id, window);
    }

    /**
     * Show path: collapses the status bar, restarts the home watcher, refreshes the views,
     * prepares the preview surface and restores the full-screen layout before the superclass shows
     * the window.
     */
    @Override
    public boolean T(int id, Window window) {
        StatusBarUtils.collapseStatusBar(this);
        DeviceManager.getInstance().onPlayerShown();
        homeWatcher.startWatching();
        refreshView();
        setupSurface();
        DeviceManager.getInstance().getApiManager().setStreamState();
        expandWindow();
        return super.T(id, window);
    }

    @Override
    public boolean N(int id, Window window, boolean nop) {
        return super.N(id, window, nop);
    }

    // requestCode: 0 web page video, 1 single media url, 2 server playlist, 3 url list
    @Override
    public void R(int id, int requestCode, Bundle data, Class fromCls, int fromId) {
        // Each case loads the request fields, builds a source, and either reuses the bound service
        // or starts and binds it; playback then starts through onPlaybackResumed, here or in
        // onServiceConnected.
        Window window = G(id);
        // Reported before the start time is replaced, so the event describes the previous session.
        reportEvent("CHANGE_PLAYLIST");
        eventTracker.setStartTime(System.currentTimeMillis());
        switch (requestCode) {
            case 0: {
                // Web page video: data may be null, in which case the earlier fields and extras
                // are kept.
                playbackBundle = data;
                if (data != null) {
                    duration = data.getLong("total_duration");
                    currentTime = playbackBundle.getLong("current_time");
                    autoPlay = playbackBundle.getBoolean("autoplay");
                    mediaUrl = playbackBundle.getString("media_url");
                    extras = (Bundle) playbackBundle.getParcelable(WEB_VIDEO_BUNDLE_ITEM);
                    contentLength = playbackBundle.getLong("content_length");
                    extras.putString(MEDIA_PLAYER_SOURCE_TYPE_ITEM, extras.getString(MEDIA_PLAYER_SOURCE_TYPE_ITEM));
                    playlistData = playbackBundle.getString(PLAYLIST_ITEM);
                }
                // Wraps the page video as one WebSingleMediaItem built from extras and mediaUrl.
                mediaSource = new WebPagePlayer(getActivity(), DeviceManager.getInstance().getDeviceInfo(), null);
                WebSingleMediaItem item = new WebSingleMediaItem(extras.getString(ITEM_TITLE), mediaUrl,
                        extras.getString("com.teltetix.remote.webUrl"),
                        extras.getString(ITEM_THUMBNAIL), "");
                ((WebPagePlayer) mediaSource).setItem(item);
                streamErrorListener = DeviceManager.getInstance().getStreamErrorListener();
                dismissGuide();
                // Fast path: the bound service is reused; on devices without playlist support the
                // current item is paused before the new one loads.
                if (!restartPending && window != null) {
                    if (!DeviceManager.getInstance().supportsPlaylist()) {
                        pausePlayback();
                    }
                    updatePlaylist(null);
                    refreshView();
                    onPlaybackResumed();
                } else {
                    // After a stream error, or with no window yet, the service is started and
                    // bound; auto-play then runs from onServiceConnected.
                    Intent intent = new Intent(this, MediaPlayListService.class);
                    startService(intent);
                    bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
                    restartPending = false;
                    releaseWakeLock();
                }
                // Acquired in both branches; the rebind branch releases first, so one lock is held
                // at a time.
                acquireWakeLock();
                showWindowAtTop();
                break;
            }
            // Single media URL: mediaSource stays null and data must be present; the fast path
            // here also needs a bound service.
            case 1: {
                playbackBundle = data;
                duration = data.getLong("total_duration");
                currentTime = playbackBundle.getLong("current_time");
                mediaUrl = playbackBundle.getString("media_url");
                extras = (Bundle) playbackBundle.getParcelable(WEB_VIDEO_BUNDLE_ITEM);
                autoPlay = playbackBundle.getBoolean("autoplay");
                contentLength = playbackBundle.getLong("content_length");
                streamErrorListener = DeviceManager.getInstance().getStreamErrorListener();
                mediaSource = null;
                dismissGuide();
                if (!restartPending && window != null && isServiceReady()) {
                    if (!DeviceManager.getInstance().supportsPlaylist()) {
                        pausePlayback();
                    }
                    refreshView();
                    onPlaybackResumed();
                } else {
                    Intent intent = new Intent(this, MediaPlayListService.class);
                    startService(intent);
                    bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
                    restartPending = false;
                    releaseWakeLock();
                }
                acquireWakeLock();
                showWindowAtTop();
                break;
            }
            // Server playlist: parses the playlist JSON, loads it into a ServerPlaylistPlayer and
            // fills the playlist sheet from its queue.
            case 2: {
                playbackBundle = data;
                duration = data.getLong("total_duration");
                currentTime = playbackBundle.getLong("current_time");
                extras = (Bundle) playbackBundle.getParcelable(WEB_VIDEO_BUNDLE_ITEM);
                // Falls back to "playlist" so mediaUrl is non-null and the checks in
                // onPlaybackResumed and refreshView still pass.
                mediaUrl = extras.getString(VIDEO_URL, "playlist");
                autoPlay = playbackBundle.getBoolean("autoplay");
                contentLength = playbackBundle.getLong("content_length");
                try {
                    String playlist = playbackBundle.getString(PLAYLIST_ITEM);
                    JSONObject object = new JSONObject(playlist);
                    MediaCounter.getInstance().flush();
                    playlistData = playlist;
                    // e.g. {"start_index": 3} starts at item 3; a missing key gives 0.
                    startIndex = object.optInt("start_index", 0);
                    ServerPlaylistPlayer player = new ServerPlaylistPlayer(getActivity(), DeviceManager.getInstance().getDeviceInfo(), null);
                    mediaSource = player;
                    player.loadPlaylistJson(getActivity(), playlistData);
                    streamErrorListener = DeviceManager.getInstance().getStreamErrorListener();
                    dismissGuide();
                    if (!restartPending && window != null) {
                        if (!DeviceManager.getInstance().supportsPlaylist()) {
                            pausePlayback();
                        }
                        refreshView();
                        onPlaybackResumed();
                    } else {
                        Intent intent = new Intent(this, MediaPlayListService.class);
                        startService(intent);
                        bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
                        restartPending = false;
                        releaseWakeLock();
                    }
                    acquireWakeLock();
                    showWindowAtTop();
                    updatePlaylist(mediaSource.getQueue());
                } catch (JSONException e) {
                    LogUtil.logError(TAG, "playlistDidFound error: " + e.getMessage());
                }
                break;
            }
            // URL list: a string list under PLAYLIST_ITEM becomes the player's list, otherwise
            // mediaUrl is played as a one-item list.
            case 3: {
                playbackBundle = data;
                ArrayList<String> urlList;
                if (data != null) {
                    duration = data.getLong("total_duration");
                    currentTime = playbackBundle.getLong("current_time");
                    mediaUrl = playbackBundle.getString("media_url");
                    extras = (Bundle) playbackBundle.getParcelable(WEB_VIDEO_BUNDLE_ITEM);
                    autoPlay = playbackBundle.getBoolean("autoplay");
                    subtitlePath = playbackBundle.getString("subtitle_path");
                    contentLength = playbackBundle.getLong("content_length");
                    urlList = playbackBundle.getStringArrayList(PLAYLIST_ITEM);
                    // The key holds a list or a playlist's text; reading a list as text throws.
                    playlistData = urlList == null ? playbackBundle.getString(PLAYLIST_ITEM) : null;
                } else {
                    urlList = null;
                }
                mediaSource = new PlaylistPlayer(getActivity(), DeviceManager.getInstance().getDeviceInfo(), null);
                // e.g. no list and media_url "a.mp4" gives the list ["a.mp4"], with playlistData
                // left as read from the bundle.
                if (urlList == null) {
                    urlList = new ArrayList<>();
                    urlList.add(mediaUrl);
                } else {
                    // A given list is also converted to playlist JSON so playSingleUrl can pass it
                    // to the service.
                    playlistData = PlaylistJson.toJson(urlList, 0);
                }
                ((PlaylistPlayer) mediaSource).setPlaylist(urlList);
                ((PlaylistPlayer) mediaSource).setSubtitleUrl(subtitlePath);
                streamErrorListener = DeviceManager.getInstance().getStreamErrorListener();
                dismissGuide();
                if (!restartPending && window != null) {
                    if (!DeviceManager.getInstance().supportsPlaylist()) {
                        pausePlayback();
                    }
                    refreshView();
                    onPlaybackResumed();
                } else {
                    Intent intent = new Intent(this, MediaPlayListService.class);
                    startService(intent);
                    bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);
                    restartPending = false;
                    releaseWakeLock();
                }
                acquireWakeLock();
                showWindowAtTop();
                updatePlaylist(mediaSource.getQueue());
                break;
            }
            default:
                Log.d(TAG, "Unexpected data received.");
                break;
        }
    }

    /**
     * Compares the package of the top task's top activity with this app's package.
     */
    private boolean isAppForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        return getPackageName().equals(foregroundTaskPackageName);
    }

    /**
     * Adds PLAYER_WINDOW_FLAG to the superclass flags.
     */
    @Override
    public int p(int id) {
        return super.p(id) | WindowFlags.PLAYER_WINDOW_FLAG;
    }

    /**
     * Handles keys on release only: back minimizes and is consumed; volume up and down change
     * device volume without consuming the key.
     */
    @Override
    public boolean P(int id, Window window, KeyEvent event) {
        if (KeyEvent.ACTION_UP == event.getAction()) {
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                onHideClicked();
                return true;
            } else if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode()) {
                increaseVolume();
                return false;
            } else if (KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()) {
                decreaseVolume();
                return false;
            }
        }
        return super.P(id, window, event);
    }

    /**
     * Dispatches the notification's previous, play/pause and next actions; every intent, including
     * SHOW, is then passed to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("mediaplayer.action_previous".equals(action)) {
                playPrevious();
            } else if ("mediaplayer.action_playpause".equals(action)) {
                togglePlayPause();
            } else if ("mediaplayer.action_next".equals(action)) {
                playNext();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With renderer support any media file passes; otherwise restricted formats are refused unless
     * the whole string equals "rm", ignoring case.
     */
    public static boolean isSupportedMedia(String videoFileName, boolean mediaRendererSupport) {
        if (mediaRendererSupport) {
            return FileTypes.isMediaFile(videoFileName);
        }
        return FileTypes.isMediaFile(videoFileName)
                && (!FileTypes.isRestrictedFormat(videoFileName) || videoFileName.equalsIgnoreCase("rm"));
    }

    /**
     * Stops the service only while it is playing; any other state, or no bound service, is left
     * alone.
     */
    public void pausePlayback() {
        if (!isServiceReady()) {
            return;
        }
        if (mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
            mediaService.stopPlayback();
        }
    }

    /**
     * Devices with playlist support get the whole playlist text; others play mediaUrl from the
     * start.
     */
    public void startPlayback() {
        showBuffering();
        if (DeviceManager.getInstance().supportsPlaylist()) {
            playSingleUrl(playlistData);
        } else {
            playFromStart(mediaUrl);
        }
    }

    /**
     * Does nothing after a failure or connection loss, since those clear mediaUrl.
     */
    private void resumePlayback() {
        if (mediaUrl == null) return;
        startPlayback();
    }

    private Bundle getPlaybackBundle() {
        return playbackBundle;
    }

    /**
     * dismissAllowingStateLoss also works after the host has saved its state.
     */
    private void dismissGuide() {
        if (guideDialog != null && guideDialog.isAdded()) {
            guideDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Builds the ongoing media notification with previous, play/pause and next actions; the caller
     * adds artwork and posts it.
     */
    private Notification.Builder buildNotification() {
        Bitmap notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_music_album);
        Notification.Builder builder;
        // Android 8.0 and later need a channel; creating one that already exists again changes
        // nothing except its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = NotificationChannelFactory.create("MediaPlayerWindowChannel",
                    "MediaPlayer",
                    NotificationManager.IMPORTANCE_LOW);
            String description = "MediaPlayer";
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(MediaPlayerWindow.this, channel.getId())
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setContentIntent(createActionIntent("SHOW"))
                    .setSmallIcon(i())
                    .setOngoing(true)
                    .setLargeIcon(notificationIcon);
        } else {
            builder = new Notification.Builder(this)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setContentIntent(createActionIntent("SHOW"))
                    .setSmallIcon(i())
                    .setOngoing(true)
                    .setLargeIcon(notificationIcon);
        }

        int playPauseIcon = R.drawable.ic_mediaplayer_play;
        // The icon reflects the state at build time, which is why togglePlayPause and
        // mediaPlayerDidStart rebuild the notification.
        if (mediaService != null && mediaService.getPlaybackState() == MediaPlayerApi.State.PLAYING) {
            playPauseIcon = R.drawable.ic_mediaplayer_pause;
        }
        builder.addAction(R.drawable.ic_mediaplayer_previous, "Previous", createActionIntent("mediaplayer.action_previous"));
        builder.addAction(playPauseIcon, "PlayPause", createActionIntent("mediaplayer.action_playpause"));
        builder.addAction(R.drawable.ic_mediaplayer_next, "Next", createActionIntent("mediaplayer.action_next"));
        // Indices 0, 1 and 2 show all three actions in the compact view.
        final Notification.MediaStyle style = new Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        builder.setColor(getResources().getColor(R.color.notification_blue)).setStyle(style);
        return builder;
    }

    private String getThumbnail() {
        return extras.getString(ITEM_THUMBNAIL, "");
    }

    private String getSid() {
        return extras.getString(ITEM_SID, "");
    }

    /**
     * Comes from DeviceManager and can be null; showError checks for that before showing a toast.
     */
    public Activity getActivity() {
        return DeviceManager.getInstance().getActivity();
    }


    /**
     * The tracker is updated on the callback's thread; view changes are posted to the main looper.
     */
    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {
        eventTracker.onPlaybackStarted();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                enableCloseButtonSoon();
                if (playPauseButton != null) {
                    if (api.getState() == MediaPlayerApi.State.PLAYING) {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control_paused);
                    } else {
                        controlPadImage.setImageResource(R.drawable.ic_mp_control);
                    }
                }
                // A live source keeps the buffering indicator on.
                if (isLiveStream()) {
                    showBuffering();
                }
                if (getPlaybackBundle().getBoolean(SAVE_WEB_VIDEO, false)) {
                    saveState(HTTP_VIDEO_CODE_OK);
                }
                updateNotification();
            }
        });
    }

    /**
     * duration is cleared at once, before the posted UI work, so isLiveStream holds until the next
     * duration arrives.
     */
    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
        duration = -1;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    videoView.setVisibility(View.INVISIBLE);
                }
                if (playPauseButton != null) {
                    controlPadImage.setImageResource(R.drawable.ic_mp_control_paused);
                }
                // While a retry is pending the controls stay as they are, since playback is about
                // to restart.
                if (!hasPendingRetry()) {
                    showControls();
                }
            }
        });
    }

    /**
     * An unknown-URL failure with a retry pending restarts playback; any other failure clears the
     * URL, position and duration and is reported through handleStreamError.
     */
    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, final int code, String errorMsg) {
        if (code == HTTP_VIDEO_CODE_UNKNOWN_URL && retryCount > 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    startPlayback();
                }
            });
            return;
        }
        if (getPlaybackBundle().getBoolean(SAVE_WEB_VIDEO, false)) {
            saveState(code);
        }
        Log.e(TAG, "medisStreamingFail:" + code);
        // With mediaUrl cleared, resumePlayback and refreshView treat the player as empty until
        // the next request.
        mediaUrl = null;
        currentTime = 0;
        duration = -1;
        handleStreamError(code, errorMsg);
    }

    /**
     * Resends the last image after a position change unless the API manager is streaming; errors
     * are only logged.
     */
    @Override
    public void positionDidChange(DisplayApi api, int rect, int degree) {
        try {
            if (DeviceManager.getInstance().getApiManager().currentState() == ApiManager.ConnectionState.STREAM) {
                return;
            }
            api.resendLastImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void roleDidChange(DisplayApi api, DisplayApi.Role role) {

    }

    /**
     * Remote stop pauses the local player; remote start resumes it, which needs a non-null
     * mediaUrl.
     */
    @Override
    public void remoteRequestToStopDisplaying(DisplayApi api) {
        pausePlayback();
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi api, int delay, int liveMilli) {
        resumePlayback();
    }

    /**
     * Disconnects the device, enables the app state and closes the player window.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi api) {
        DeviceManager.getInstance().disconnect();
        AppState.setEnabled(true);
        closeWindow();
    }

    /**
     * Listeners are removed at once so no further display callbacks arrive; the player is then
     * paused and its state cleared on the main looper.
     */
    @Override
    public void onConnectionFailed(Api api, final Exception cause) {
        DeviceManager.getInstance().getApiManager().removeDisplayListener(this);
        DeviceManager.getInstance().getApiManager().removeConnectionManager(this);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                cause.printStackTrace();
                pausePlayback();
                mediaUrl = null;
                currentTime = 0;
                duration = -1;
                playPauseButton.setEnabled(false);
            }
        });
    }

    /**
     * Needs both a service reference and the bound flag, which are set and cleared together.
     */
    public boolean isServiceReady() {
        return mediaService != null && serviceBound;
    }

    /**
     * A changed item list refreshes the playlist sheet the same way a finished playback does.
     */
    @Override
    public void onItemsChanged() {
        onPlaybackEnd();
    }

    @Override
    public void onPlaybackEnd() {
        if (mediaService.getPlayList() != null) {
            updatePlaylist(mediaService.getPlayList());
        }
    }

    /**
     * Records the new item, then on the main looper highlights its row, refreshes that adapter
     * row, shows its title and refreshes the notification with its artwork and artist.
     */
    @Override
    public void onItemSelected(MediaItem item, final int index) {
        final String title, path, thumbnail;
        String url;
        title = item.getTitle();
        path = item.getSrc();
        url = path;
        // For video items the URL is read from getSrc, the same call used for path.
        if (item instanceof VideoMediaItem) {
            VideoMediaItem vi = (VideoMediaItem) item;
            url = vi.getSrc();
        }
        thumbnail = item.getThumbnail();
        mediaInfo = new MediaInfo();
        mediaInfo.path = path;
        mediaInfo.url = url;
        mediaInfo.title = title;
        mediaInfo.thumbnail = thumbnail;
        mediaInfo.id = item.getSid();

        final MediaItem mediaItem = item;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                playlistView.clearChoices();
                highlightItem(index);
                if (playlistView.getAdapter() != null) {
                    MediaListAdapter adapter = (MediaListAdapter) playlistView.getAdapter();
                    adapter.updateItem(mediaItem, index);
                }
                mediaNameTextView.setText(title);

                extras.putString(ITEM_THUMBNAIL, thumbnail);
                ImageLoaderHolder.getImageLoader(MediaPlayerWindow.this);
                // A path starting with "/" uses the item's own thumbnail; otherwise getThumbnail()
                // returns the value just stored in extras.
                if (path != null && path.startsWith("/")) {
                    artworkUrl = mediaItem.getThumbnail();
                } else {
                    artworkUrl = getThumbnail();
                }
                notificationTitle = title;
                // Only music items have an artist line; others get empty notification text.
                notificationText = mediaItem instanceof MusicMediaItem ? ((MusicMediaItem) mediaItem).getArtist() : "";
                updateNotification();
            }
        });
    }
}
