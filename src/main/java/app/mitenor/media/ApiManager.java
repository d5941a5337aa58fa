/*
 * Manages one connection to the selected display device and every kind of output sent over it:
 * playlist and URL streaming, file playback, JPEG, H.264 and YUV frames, audio, and session
 * traffic. Each output method first calls connect, which reuses or builds the shared
 * authorizationApi and then runs the caller's granted callback. That callback creates the needed
 * controller (streamer, player, mirror or audioStreamer) if it is missing and changes the
 * connection state before sending data. A stack of ConnectionState values records the modes in the
 * order they were used, so restorePreviousState can fall back to the earlier mode and
 * connectAndResume can replay the current mode on a newly connected device. Events from the SDK
 * objects are passed on to registered listener lists, and a Bluetooth audio helper is switched on
 * or off as the state enters or leaves H.264 streaming at a 1x1 device size.
 */
package app.mitenor.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.widget.Toast;

import app.devicecontrol.DeviceController;
import app.display.ApiBase;
import app.display.PhotoPresentation;
import app.plugin.StateProvider;
import common.CrossBorderConsent;
import app.support.ImagePresenter;
import app.support.NotificationConfig;
import app.util.LogUtil;
import app.util2.StreamingHelper;
import app.util2.VideoSizeUtils;
import app.mitenor.api.ProjectorApi;
import account.AppState;
import account.DebugHistory;
import account.HostControlGateway;
import mediainfo.MediaItemInfo;
import playlistitem.PlaylistItem;
import logging.LogEntry;
import device.DeviceManager;
import app.service.ServiceBitmask;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.AuthorizationApiBuilder;
import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.activity.PasscodeDialogFragment;
import com.teltetix.ezdisplay.activity.ResourceStreams;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.ezdisplay.view.CaptureView;
import com.teltetix.iezvu.MiteNorSession;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.BluetoothAudioHelper;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jcodec.common.model.Size;

/**
 * Implements the SDK listener interfaces so that controllers it creates can report to this single
 * object, which then forwards each event to its own listener lists. Nearly every method reaches
 * the current device and activity through the DeviceManager singleton rather than through fields.
 */
public class ApiManager implements MediaPlayerApi.MediaPlayerStateListener, DisplayApi.DisplayListener, MiteNorSession.SessionListener, AuthorizationApi.AuthorizationListener, PasscodeDialogFragment.PasscodeListener, ConnectionManager {
    /**
     * Modes kept on stateStack. DISPLAY is set by sendDisplayStream and showImage, H264_STREAMING
     * by sendMirrorFrame, CAPTURE by sendCapture and startMirrorCapture, STREAM by the streaming
     * start methods and setStreamState, LIVECAM by sendLiveCamFrame, and IPCAM by playMediaFile.
     * sendCaptureFrame pushes whatever state its caller passes.
     */
    public enum ConnectionState {
        IDLE,
        DISPLAY,
        H264_STREAMING,
        CAPTURE,
        STREAM,
        LIVECAM,
        IPCAM
    }

    /**
     * File player built by playMediaFile and released by releasePlayer; it is separate from
     * streamer, and its state is read only by isPlayerActive.
     */
    private MediaPlayerSession player;
    /**
     * Session object created lazily by getEzDisplayApi, and only for PigeonDeviceInfo devices;
     * releaseEzDisplay unregisters this class before dropping it.
     */
    private MiteNorSession ezDisplay;

    /**
     * Created on the first granted sendAudio call and discarded by stopAudio, so the next
     * sendAudio creates a new one.
     */
    private AudioStreamer audioStreamer;

    /**
     * Shared device connection. Null means not connected (see isConnected); connectDevice replaces
     * it, and getDeviceWidth/getDeviceHeight read their sizes from it.
     */
    private AuthorizationApi authorizationApi;

    /**
     * Kept so that a player created later for a demo device can receive the view set through
     * setSecondaryView.
     */
    private TextureView secondaryView;

    /**
     * Set only by connectWithListener. This class's own
     * authorizationIsGranted/authorizationIsDenied callbacks forward to it.
     */
    private AuthorizationApi.AuthorizationListener pendingListener;

    /**
     * Starts true and is set to false by switchDevice; this class only stores it and exposes it
     * through isReconnectAllowed.
     */
    private boolean reconnectAllowed = true;

    // Parameters of the last started media, used by restartPlayback
    MediaParams pendingMedia;
    /**
     * Arguments of the last startMediaPlayback call, recorded just before play so that
     * restartPlayback can repeat the call when the device has no playlist support.
     */
    public class MediaParams {
        public String url;
        public String title;
        public long duration;
        public String subtitle;
        public MediaParams(String url, String title, long duration, String subtitle) {
            this.url = url;
            this.title = title;
            this.duration = duration;
            this.subtitle = subtitle;
        }
    }

    /**
     * Subtitle stream and its file name held until a streamer exists. Whichever start method
     * uploads it next clears both fields, but only when the upload succeeds.
     */
    InputStream pendingStream = null;
    String pendingStreamName = null;

    /**
     * Last capture view and mode accepted in startCapture's granted callback. restorePreviousState
     * reuses both when it returns to CAPTURE.
     */
    private CaptureView captureView = null;
    private String captureMode = "default";

    /**
     * Preview target for the streamer. It is applied at once by setPreviewView, and again when a
     * streamer is created for a DemoDeviceInfo device.
     */
    TextureView previewView;

    /**
     * Main-looper handler used for the 500 ms delayed posts in showGoogleCastStandby and
     * sendDisplayStream.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bluetooth audio helper switched on by startStandbyHelper and off by stopStandbyHelper.
     * sendBluetoothInfo also uses it to set up the adapter.
     */
    private BluetoothAudioHelper standbyHelper = new BluetoothAudioHelper();

    /**
     * Service type captured when STREAM starts. isServiceChanged compares it with the current
     * type, and restorePreviousState clears it when the two differ.
     */
    ServiceBitmask.Service2 savedServiceType;

    /**
     * The stack always starts with IDLE at the bottom; resetStateStack restores the same
     * single-entry layout.
     */
    public ApiManager() {
        stateStack = new Stack();
        stateStack.push(ConnectionState.IDLE);
    }

    /**
     * Repeats the last stream on a freshly connected device. The old streamer is stopped,
     * disconnected and nulled first, so the start method builds and connects a new controller.
     * Devices with playlist support get currentPlaylistItem again; other devices get the saved
     * MediaParams, and nothing happens if none were saved.
     */
    private void restartPlayback() {
        stopStreamer();
        Activity activity = DeviceManager.getInstance().getActivity();
        boolean usePlaylist = DeviceManager.getInstance().supportsPlaylist();
        if (usePlaylist) {
            startPlaylist(activity, currentPlaylistItem);
        } else if (pendingMedia != null) {
            startMediaPlayback(activity, pendingMedia.url, pendingMedia.title, pendingMedia.duration, pendingMedia.subtitle);
        }
    }

    /**
     * Resets playback through DeviceManager, then stops the playlist service. startMirrorService
     * calls this before mirroring so that the two services do not run together.
     */
    private void stopMediaService() {
        Context context = DeviceManager.getInstance().getActivity();
        DeviceManager.getInstance().resetPlayback(context);
        Intent playListIntent = new Intent(context, MediaPlayListService.class);
        context.stopService(playListIntent);
    }

    /**
     * Central connect step behind every output method. A new authorization object is built only
     * when none exists for a castable device, or when a nonzero size different from the current
     * device size is requested. In every other case the existing object is reused and the
     * listener's granted callback runs synchronously on the caller's thread with the current width
     * and height. A newly built object reports to the listener given here, and that report arrives
     * later from the SDK.
     */
    private void connectDevice(DeviceInfo deviceInfo, AuthorizationApi.AuthorizationListener listener, int width, int height) {
        // Example: connect passes 0x0, so only the null-and-castable case rebuilds.
        // connectWithListener with 1920x1080 while getDeviceWidth/Height report 1x1 counts as a
        // resolution change and rebuilds even when already connected.
        if ((authorizationApi == null && DeviceController.isCastable(DeviceManager.getInstance().getDeviceInfo())) ||
                isResolutionChanged(width, height)) {
            // The previous connection is torn down first, which also stops the standby helper, so
            // only one authorization object is connected at a time.
            disconnectAuthorization();
            AuthorizationApiBuilder builder = new AuthorizationApiBuilder(MiteNorSdk.getSharedSdk(), DeviceManager.getInstance().getDeviceInfo());
            authorizationApi = builder.setAuthorizationListener(listener).build();
        } else {
            listener.authorizationIsGranted(authorizationApi, getDeviceWidth(), getDeviceHeight());
            return;
        }
        if (authorizationApi != null) {
            // Only ApiBase implementations get a standby image and a back handler. The image
            // stream is looked up under a key that includes the device name, so each device keeps
            // its own standby image setting.
            if (authorizationApi instanceof ApiBase) {
                String key = DeviceManager.getInstance().getDeviceInfo().getName();
                InputStream bgImageStream = ResourceStreams.openStandByImage(Application.getContext(), R.raw.mitenor_startstreaming, "adverImage", "com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + key);
                ((ApiBase) authorizationApi).setStandbyImage(bgImageStream);
                ((ApiBase) authorizationApi).setOnBackListener(new PhotoPresentation.OnBackListener() {
                    @Override
                    public void onBack() {
                        // The back request is turned into the current activity's back press. It is
                        // skipped when no activity is registered.
                        Activity activity = DeviceManager.getInstance().getActivity();
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    }
                });
            }
            // connect() must come before requestToDisplay. The width and height passed here are
            // 0x0 when the request came through connect().
            authorizationApi.connect();
            authorizationApi.requestToDisplay(width, height);
        }
    }

    /**
     * Devices that need a passcode get a dialog first, and the connection continues in
     * onPasscodeEntered. Local devices and devices without a passcode parameter connect and resume
     * at once.
     */
    private void checkPasscodeAndConnect(boolean isLocalDevice) {
        if (!needsPasscode() || isLocalDevice) {
            connectAndResume(DeviceManager.getInstance().getDeviceInfo());
        } else {
            Activity activity = DeviceManager.getInstance().getActivity();
            Bundle passcodeFragmentArgs = new Bundle();
            PasscodeDialogFragment passcodeDialogFragment = PasscodeDialogFragment.newInstance();
            // This class is the dialog listener, so the entered code returns to onPasscodeEntered
            // with the empty argument bundle.
            passcodeDialogFragment.setListener(this, passcodeFragmentArgs);
            passcodeDialogFragment.show(activity.getFragmentManager(), PasscodeDialogFragment.class.getSimpleName());
        }
    }

    private void createAudioStreamer() {
        audioStreamer = new AudioStreamer();
    }

    /**
     * Clears all history and leaves IDLE as the only entry, so currentState and previousState both
     * report IDLE afterwards.
     */
    private void resetStateStack() {
        stateStack.clear();
        stateStack.push(ConnectionState.IDLE);
    }

    /**
     * The mirror controller reports display events and connection failures back to this class,
     * which forwards them to displayListeners and connectionManagers.
     */
    final void createMirrorController() {
        mirror = new DisplayController();
        mirror.setDisplayListener2(this);
        mirror.setConnectionManager2(this);
    }

    /**
     * Registers this class as the session listener so that session events are forwarded to
     * ezDisplayListeners.
     */
    private MiteNorSession createEzDisplay() {
        ezDisplay = new MiteNorSession(DeviceManager.getInstance().getDeviceInfo(), DeviceManager.getInstance().getActivity());
        ezDisplay.addListener(this);
        return ezDisplay;
    }

    /**
     * Listener lists. CopyOnWriteArrayList iterates over a snapshot, so a listener that removes
     * itself during a callback does not break the loop. The synchronized blocks make the
     * contains-then-add/remove checks atomic, which keeps each list free of duplicates.
     */
    private CopyOnWriteArrayList mediaListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList displayListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList connectionManagers = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList deviceListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList ezDisplayListeners = new CopyOnWriteArrayList<>();

    /**
     * Turns the Bluetooth helper off by calling connectCurrentDevice. It runs on every state
     * change other than entering H.264 at 1x1, on leaving H.264 through restorePreviousState, on
     * disconnect, and when a size other than 1x1 is reported.
     */
    private void stopStandbyHelper() {
        if (standbyHelper != null) {
            standbyHelper.connectCurrentDevice();
        }
    }

    /**
     * Turns the Bluetooth helper on unless DeviceManager reports Bluetooth audio as disabled.
     */
    private void startStandbyHelper() {
        if (standbyHelper != null && !DeviceManager.getInstance().isBluetoothAudioDisabled()) {
            standbyHelper.connectAudioAsync();
        }
    }

    /**
     * Returns null when the current activity is not a StateProvider. The code that reads this
     * value treats null as no known service.
     */
    final ServiceBitmask.Service2 currentServiceType() {
        Activity activity = DeviceManager.getInstance().getActivity();
        if (activity instanceof StateProvider) {
            return ((StateProvider) activity).getPlaybackState();
        }
        return null;
    }

    /**
     * Reads the per-service preference "<key>_mirrorstatus". "web" defaults to enabled,
     * "cloud_video" and "ezchannel" default to disabled, and any other service or
     * non-StateProvider activity counts as disabled regardless of preferences.
     */
    private boolean isMirrorEnabledForCurrent() {
        Activity activity = DeviceManager.getInstance().getActivity();
        boolean isMirrorStatus = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        if( activity instanceof StateProvider) {
            String service = (((StateProvider) activity).getPlaybackState()).getKey();
            if ("web".equals(service)){
                isMirrorStatus = sharedPreferences.getBoolean(service + "_mirrorstatus", true);
            }else if ("cloud_video".equals(service)){
                isMirrorStatus = sharedPreferences.getBoolean(service + "_mirrorstatus", false);
            }else if ("ezchannel".equals(service)) {
                isMirrorStatus = sharedPreferences.getBoolean(service + "_mirrorstatus", false);
            }
        }
        return  isMirrorStatus;
    }

    /**
     * The top of the stack is the current mode; an empty stack falls back to IDLE.
     */
    public ConnectionState currentState() {
        if (stateStack.size() > 0) {
            return (ConnectionState) stateStack.lastElement();
        }
        return ConnectionState.IDLE;
    }

    /**
     * Returns the device's "passcode" parameter only in host mode when this session is not the
     * host and the parameter is set. Otherwise it returns a fixed fallback value.
     */
    private String currentPasscode() {
        if (isHostMode() && !DeviceManager.getInstance().getHostSession().isHost()) {
            String passcode = DeviceManager.getInstance().getDeviceInfo().getParameter("passcode");
            if (passcode != null) {
                return passcode;
            }
        }
        return "";
    }

    /**
     * Records a mode change by pushing onto stateStack, so earlier modes stay below for
     * restorePreviousState. Asking for the current state again only logs it. Apart from the two
     * transitions handled below, every change adds one entry.
     */
    final void changeState(ConnectionState newState) {
        ConnectionState oldState = currentState();
        if (oldState != newState) {
            // CAPTURE followed by DISPLAY is never recorded. Example: stack [IDLE, DISPLAY,
            // CAPTURE] plus changeState(DISPLAY) pops CAPTURE, restorePreviousState shows the
            // standby image for DISPLAY, and the stack ends as [IDLE, DISPLAY].
            if (oldState == ConnectionState.CAPTURE && newState == ConnectionState.DISPLAY) {
                // Do not save this transition
                restorePreviousState();
                return;
            }
            // In the camera service, switching between LIVECAM and CAPTURE replaces the top entry
            // instead of stacking it. Example: [IDLE, LIVECAM] plus CAPTURE becomes [IDLE,
            // CAPTURE], not [IDLE, LIVECAM, CAPTURE].
            if(currentServiceType() == ServiceBitmask.Service2.SERVICE_CAMERA)
            {
                if(oldState == ConnectionState.LIVECAM && newState == ConnectionState.CAPTURE
                        || newState == ConnectionState.LIVECAM && oldState == ConnectionState.CAPTURE){
                    stateStack.pop();
                }
            }
            // Any other change grows the stack. For example, DISPLAY, STREAM, then DISPLAY again
            // leaves [IDLE, DISPLAY, STREAM, DISPLAY].
            stateStack.push(newState);

            // Leaving H.264 streaming stops the mirror display, if a mirror exists, and always
            // sends the stop action to the screen-cast service.
            if ((newState != ConnectionState.H264_STREAMING) && (oldState == ConnectionState.H264_STREAMING)) {
                if (mirror != null) {
                    mirror.stopDisplay();
                }
                stopMirrorService();
            }

            // A 1x1 size is what getDeviceWidth/Height return when authorizationApi is not a
            // ProjectorApi. Only that size together with H.264 turns the Bluetooth helper on;
            // every other change turns it off.
            if ((newState == ConnectionState.H264_STREAMING) && (getDeviceWidth() == 1 && getDeviceHeight() == 1)) {
                LogUtil.logVerbose("ApiManager"," connect bt audio if needed");
                startStandbyHelper();
            }else {
                stopStandbyHelper();
            }

            LogUtil.logVerbose("ApiManager", " lastState = " + oldState + ", newstate = " + newState);

        } else {
            LogUtil.logVerbose("ApiManager", " same state = " + oldState);
        }
    }

    private void setPendingListener(AuthorizationApi.AuthorizationListener authorizationListener) {
        pendingListener = authorizationListener;
    }

    /**
     * Stops the playlist service and resets playback first, then starts ScreenCastService with the
     * init action.
     */
    private void startMirrorService() {
        Context context = DeviceManager.getInstance().getActivity();
        stopMediaService();
        Intent mirrorIntent = new Intent(context, ScreenCastService.class);
        mirrorIntent.setAction("com.teltetix.ezdisplay.service.initmirror");
        context.startService(mirrorIntent);
    }

    /**
     * The stop request is sent through startService with the stop action, so the running service
     * receives it as a new intent.
     */
    private void stopMirrorService() {
        Context context = DeviceManager.getInstance().getActivity();
        Intent mirrorIntent = new Intent(context, ScreenCastService.class);
        mirrorIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        context.startService(mirrorIntent);
    }

    /**
     * Host mode depends only on the AppState label equaling "host".
     */
    private boolean isHostMode() {
        return AppState.getLabel().equals("host");
    }

    /**
     * Example: a 0x0 request is never a change. A 1280x720 request while the device reports 1x1 is
     * a change, and so is 1x720, because either dimension differing is enough.
     */
    private boolean isResolutionChanged(int width, int height) {
        return (width != 0 || height != 0) && (width != getDeviceWidth() || height != getDeviceHeight());
    }

    /**
     * True only when both service types are known and differ. A missing saved or current type
     * counts as unchanged.
     */
    private boolean isServiceChanged() {
        ServiceBitmask.Service2 currentType = currentServiceType();
        ServiceBitmask.Service2 savedType = savedServiceType;
        if(savedType != null && currentType != null && currentType != savedType) {
            return true;
        }
        return false;
    }

    /**
     * All three conditions must hold: host mode, this session is not the host, and the device
     * carries a "passcode" parameter.
     */
    private boolean needsPasscode() {
        return isHostMode() && !DeviceManager.getInstance().getHostSession().isHost()
                && DeviceManager.getInstance().getDeviceInfo().getParameter("passcode") != null;
    }

    /**
     * Restarts capture after reconnecting, using the "default" mode through startCaptureView
     * rather than the stored captureMode. Nothing happens without a mirror controller.
     */
    private void restoreCapture() {
        if (mirror != null) {
            startCaptureView(captureView);
            startMirrorCapture();
        }
    }

    /**
     * Only Google Cast devices without H.264 support get the standby image, posted 500 ms later on
     * the main thread.
     */
    private void showGoogleCastStandby() {
        final DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
        if (deviceInfo instanceof GoogleCastDeviceInfo && !deviceInfo.supportH264Streaming()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StreamingHelper.startStandbyImage(DeviceManager.getInstance().getActivity());
                }
            }, 500 /* ms */);
        }
    }

    private void showStandbyImage() {
        StreamingHelper.startStandbyImage(DeviceManager.getInstance().getActivity());
    }

    /**
     * Resuming H.264 after reconnecting only restarts the screen-cast service, and only when a
     * mirror controller exists.
     */
    private void startH264Stream() {
        if (mirror != null) {
            startMirrorService();
        }
    }

    private void startLiveCam() {
        if (mirror != null) {
            mirror.restart();
        }
    }

    /**
     * Reconnects and replays the mode at the top of the stack on the connected device. Device
     * listeners are notified for IDLE, DISPLAY, STREAM, H264_STREAMING, CAPTURE and LIVECAM, and
     * also when authorization is denied.
     */
    private void connectAndResume(final DeviceInfo deviceInfo) {
        connect(deviceInfo, new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                notifyDeviceListeners(deviceInfo);
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                ConnectionState savedState = currentState();
                // A device without H.264 support replays the entry below H264_STREAMING instead,
                // without popping. Example: [IDLE, STREAM, H264_STREAMING] on such a device
                // restarts the stream, but the stack is left unchanged.
                if (!deviceInfo.supportH264Streaming() && ConnectionState.H264_STREAMING == savedState) {
                    savedState = previousState();
                }
                if (mirror == null) {
                    createMirrorController();
                }

                // IPCAM has no case and takes the default branch, so it is neither replayed nor
                // reported to device listeners.
                switch (savedState) {
                    case IDLE:
                        // show Google Cast standby image
                        notifyDeviceListeners(deviceInfo);
                        showGoogleCastStandby();
                        break;
                    case DISPLAY:
                        // show stand by image
                        showStandbyImage();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case STREAM:
                        // resend last playlist item
                        restartPlayback();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case H264_STREAMING:
                        startH264Stream();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case CAPTURE:
                        restoreCapture();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    case LIVECAM:
                        startLiveCam();
                        notifyDeviceListeners(deviceInfo);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Each session callback is passed to every listener in ezDisplayListeners, in the order they
     * were registered.
     */
    @Override
    public void onRequest(MiteNorSession session, MiteNorSession.SessionRequest sessionRequest) {
        synchronized (ezDisplayListeners) {
            Iterator<MiteNorSession.SessionListener> iterator = ezDisplayListeners.iterator();
            while (iterator.hasNext()) {
                MiteNorSession.SessionListener listener = iterator.next();
                listener.onRequest(session, sessionRequest);
            }
        }
    }

    @Override
    public void onSessionStarted(MiteNorSession session) {
        synchronized (ezDisplayListeners) {
            Iterator<MiteNorSession.SessionListener> iterator = ezDisplayListeners.iterator();
            while (iterator.hasNext()) {
                MiteNorSession.SessionListener listener = iterator.next();
                listener.onSessionStarted(session);
            }
        }
    }

    @Override
    public void onRequestResult(MiteNorSession session, MiteNorSession.SessionRequest sessionRequest, MiteNorSession.SessionResult result) {
        synchronized (ezDisplayListeners) {
            Iterator<MiteNorSession.SessionListener> iterator = ezDisplayListeners.iterator();
            while (iterator.hasNext()) {
                MiteNorSession.SessionListener listener = iterator.next();
                listener.onRequestResult(session, sessionRequest, result);
            }
        }
    }

    @Override
    public void onSessionEnded(MiteNorSession session) {
        synchronized (ezDisplayListeners) {
            Iterator<MiteNorSession.SessionListener> iterator = ezDisplayListeners.iterator();
            while (iterator.hasNext()) {
                MiteNorSession.SessionListener listener = iterator.next();
                listener.onSessionEnded(session);
            }
        }
    }

    @Override
    public void onSessionError(MiteNorSession session, Exception e) {
        synchronized (ezDisplayListeners) {
            Iterator<MiteNorSession.SessionListener> iterator = ezDisplayListeners.iterator();
            while (iterator.hasNext()) {
                MiteNorSession.SessionListener listener = iterator.next();
                listener.onSessionError(session, e);
            }
        }
    }

    /**
     * Implemented by callers that want notice when connectAndResume finishes with a device,
     * whether authorization was granted or denied.
     */
    public interface DeviceStateListener {
        void onDeviceChanged(DeviceInfo deviceInfo);
    }

    /**
     * Cancelling the passcode dialog makes no connection attempt and leaves the state stack
     * unchanged.
     */
    @Override
    public void onPasscodeCanceled() {

    }

    /**
     * Connects and resumes only when the entered code equals currentPasscode. A null or wrong code
     * shows a toast and leaves the dialog flow to the user.
     */
    @Override
    public void onPasscodeEntered(String passcode, Bundle args) {
        if (passcode != null && passcode.equals(currentPasscode())) {
            connectAndResume(DeviceManager.getInstance().getDeviceInfo());
            return;
        }
        Toast.makeText(DeviceManager.getInstance().getActivity(), R.string.message_incorrect_passcode, Toast.LENGTH_SHORT).show();
    }

    /**
     * UNKNOWN stands for "no streamer" so callers never need a null check.
     */
    public MediaPlayerApi.State streamerState() {
        if (streamer != null) {
            return streamer.getState();
        } else {
            return MediaPlayerApi.State.UNKNOWN;
        }
    }

    /**
     * Returns true even when no streamer exists and no track was selected.
     */
    public boolean selectStreamerTrack(int position) {
        if (streamer != null) {
            streamer.selectTrack(position);
        }
        return true;
    }

    /**
     * Plays a file through the separate MediaPlayerSession and records IPCAM. Denial is ignored
     * here, with no dialog and no reset. The call returns true before authorization finishes.
     */
    public boolean playMediaFile(final Context activity, final MediaItemInfo playlistItem) {
        if (currentState() == ConnectionState.DISPLAY && mirror != null) {
            mirror.stopDisplay();
        }
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                if (player == null) {
                    player = new MediaPlayerSession();
                    // ApiManager.this is the state listener, so player events reach
                    // mediaListeners. The empty failure handler means this player's connection
                    // failures are not forwarded to connectionManagers.
                    player.connect(DeviceManager.getInstance().getDeviceInfo(), ApiManager.this, new ConnectionManager() {
                        @Override
                        public void onConnectionFailed(Api miteNorSession, Exception e) {

                        }
                    });
                }
                if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    player.setTextureView(secondaryView);
                }

                // IPCAM is pushed before play is called, so the state is recorded even if playback
                // fails.
                changeState(ConnectionState.IPCAM);

                // Without playlist support, only the first playlist entry is played, by its source
                // URL, with an empty title and subtitle and a duration of -1. A playlist with no
                // entries would fail at get(0).
                if (!DeviceManager.getInstance().supportsPlaylist()) {

                    PlaylistItem pi = (PlaylistItem) playlistItem.getPlaylist().get(0);

                    player.play(activity, pi.getSrc(), "", -1L, "");

                } else {
                    player.playMedia(activity, playlistItem);
                }
            }
        });
        return true;
    }

    /**
     * Streams a playlist item through the streamer controller. Any pending subtitle is uploaded
     * first, and currentPlaylistItem is recorded for restartPlayback. Denial disconnects and shows
     * the request-denied dialog. The call returns true before authorization finishes.
     */
    public boolean startPlaylist(final Context activity, final MediaItemInfo playlistItem) {
        if (currentState() == ConnectionState.DISPLAY && mirror != null) {
            mirror.stopDisplay();
        }
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                if (streamer == null) {
                    streamer = new MediaPlayerController();
                    streamer.connect(DeviceManager.getInstance().getDeviceInfo(), ApiManager.this, new ConnectionManager() {
                        @Override
                        public void onConnectionFailed(Api api, Exception e) {

                        }
                    });
                }
                if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    streamer.setTextureView(previewView);
                }

                // The subtitle upload runs on the AsyncTask thread pool; onPostExecute then starts
                // the stream on the main thread, so playback always begins after the upload
                // attempt.
                if (pendingStream != null) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The pending fields are cleared only after a successful upload. After
                            // a failure they are kept for the next start, but the stream still
                            // starts.
                            try {
                                streamer.uploadSubtitle(pendingStream, pendingStreamName);
                                pendingStream = null;
                                pendingStreamName = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            startStream();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    startStream();
                }
            }

            // Records STREAM and the current service type before playing. currentPlaylistItem is
            // updated only after playMedia returns, so a failing item is not saved for
            // restartPlayback. Exceptions are printed and swallowed.
            private void startStream() {
                try {
                    changeState(ConnectionState.STREAM);
                    savedServiceType = currentServiceType();
                    streamer.playMedia(activity, playlistItem);
                    currentPlaylistItem = playlistItem;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Same flow as startPlaylist for a single URL. The arguments are saved as pendingMedia, which
     * restartPlayback uses on devices without playlist support.
     */
    public boolean startMediaPlayback(final Context context, final String url, final String title, final long duration, final String subtitle) {
        if (currentState() == ConnectionState.DISPLAY && mirror != null) {
            mirror.stopDisplay();
        }
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                if (streamer == null) {
                    streamer = new MediaPlayerController();
                    streamer.connect(DeviceManager.getInstance().getDeviceInfo(), ApiManager.this, new ConnectionManager() {
                        @Override
                        public void onConnectionFailed(Api api, Exception e) {

                        }
                    });
                }
                if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    streamer.setTextureView(previewView);
                }

                if (pendingStream != null) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                streamer.uploadSubtitle(pendingStream, pendingStreamName);
                                pendingStream = null;
                                pendingStreamName = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            startStream();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    startStream();
                }
            }

            private void startStream() {
                try {
                    changeState(ConnectionState.STREAM);
                    savedServiceType = currentServiceType();
                    pendingMedia = null;
                    // Saved before play, so restartPlayback can retry this URL even if play
                    // throws.
                    pendingMedia = new MediaParams(url, title, duration, subtitle);
                    streamer.play(context, url, title, duration, subtitle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * The streamer control methods below forward to the streamer when it exists. Those that return
     * a value report false when there is no streamer.
     */
    public boolean resumeStreamer() {
        if (streamer != null) {
            return streamer.resume();
        }
        return false;
    }

    public boolean pauseStreamer() {
        if (streamer != null) {
            return streamer.pause();
        }
        return false;
    }

    public void seekStreamer(int positon) {
        if (streamer != null) {
            streamer.seek(positon);
        }
    }

    public void streamerVolumeUp() {
        if (streamer != null) {
            streamer.volumeUp();
        }
    }

    public void streamerVolumeDown() {
        if (streamer != null) {
            streamer.volumeDown();
        }
    }

    public void startStreamerExtension() {
        if (streamer != null) {
            streamer.startExtension();
        }
    }

    /**
     * true turns the Bluetooth helper on only during H.264 streaming; false always turns it off.
     */
    public void setStandbyActive(boolean activity) {
        if(activity) {
            if(currentState() == ConnectionState.H264_STREAMING){
                startStandbyHelper();
            }
        }else{
            stopStandbyHelper();
        }
    }

    public void stopStreamerPlayback() {
        if (streamer != null) {
            streamer.stop();
        }
    }

    public void stopStreamerExtension() {
        if (streamer != null) {
            streamer.stopExtension();
        }
    }

    /**
     * The add and remove methods for each list check contains under the list's lock, so adding the
     * same listener twice has no effect and removing an absent one is a no-op.
     */
    public void removeMediaListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        synchronized (ApiManager.this.mediaListeners) {
            if (ApiManager.this.mediaListeners.contains(listener)) {
                ApiManager.this.mediaListeners.remove(listener);
            }
        }
    }

    public void addMediaListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        synchronized (ApiManager.this.mediaListeners) {
            if (!ApiManager.this.mediaListeners.contains(listener)) {
                ApiManager.this.mediaListeners.add(listener);
            }
        }
    }

    public void detachCaptureView() {
        if (mirror != null) {
            mirror.detachCaptureView();
        }
    }

    /**
     * Attaches a capture view to the mirror once authorized. The view and mode are stored only in
     * the granted callback, so a denied request keeps the previous values.
     */
    public void startCapture(CaptureView captureView, final String captureMode) {
        final CaptureView wcapview = captureView;
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                ApiManager.this.captureMode = captureMode;
                ApiManager.this.captureView = wcapview;
                mirror.attachCaptureView(wcapview);
            }
        });
    }

    /**
     * Stops playback only while it is PLAYING or PAUSED, then always disconnects the controller
     * and drops it. The next streaming call must create a new one.
     */
    public void stopStreamer() {
        if (streamer != null) {
            if (isStreamerActive()) {
                streamer.stop();
            }
            streamer.disconnect();
            streamer = null;
        }
    }

    /**
     * Same teardown as stopStreamer, applied to the MediaPlayerSession used by playMediaFile.
     */
    public void releasePlayer() {
        if (player != null) {
            if (isPlayerActive()) {
                player.stop();
            }
            player.disconnect();
            player = null;
        }
    }

    public void stopMirrorCapture() {
        if (mirror != null) {
            mirror.stopDisplay();
        }
    }

    /**
     * Does nothing without a mirror controller. It records CAPTURE first, which stops H.264
     * mirroring if that was active. If the mirror is not yet displaying, ensureCaptureReady starts
     * the display before capture begins.
     */
    public void startMirrorCapture() {
        if (mirror != null) {
            changeState(ConnectionState.CAPTURE);

            if (mirror == null) {
                createMirrorController();
            }

            if (!mirror.isDisplaying()) {
                ensureCaptureReady();
            }

            mirror.startCapture();
        }
    }

    /**
     * Resends the last image instead of new frames.
     */
    public void pauseMirrorCapture() {
        if (mirror != null) {
            mirror.resendLastImage();
        }
    }

    /**
     * Calls refreshView on the mirror controller when one exists.
     */
    public void finishMirror() {
        if (mirror != null) {
            mirror.refreshView();
        }
    }

    /**
     * Starts the mirror display through notifyMirrorSize, using the current device size as
     * arguments.
     */
    public void ensureCaptureReady() {
        notifyMirrorSize(getDeviceWidth(), getDeviceHeight());
    }

    public void notifyMirrorSize(int deviceWidth, int deviceHeight) {
        if (mirror != null) {
            mirror.startDisplay();
        }
    }

    /**
     * Unregisters this class before disconnecting, so the closing session's events are not
     * forwarded to ezDisplayListeners.
     */
    public void releaseEzDisplay() {
        if (ezDisplay != null) {
            ezDisplay.removeListener(this);
            ezDisplay.disconnect();
            ezDisplay = null;
        }
    }

    public void removeEzDisplayListener(MiteNorSession.SessionListener listener) {
        synchronized (ezDisplayListeners) {
            if (ezDisplayListeners.contains(listener)) {
                ezDisplayListeners.remove(listener);
            }
        }
    }

    /**
     * Stops and drops the audio streamer, so the next sendAudio call creates a new one.
     */
    public void stopAudio() {
        if (audioStreamer != null) {
            audioStreamer.stop();
            audioStreamer = null;
        }
    }

    public void removeDisplayListener(DisplayApi.DisplayListener listener) {
        synchronized (ApiManager.this.displayListeners) {
            if (ApiManager.this.displayListeners.contains(listener)) {
                ApiManager.this.displayListeners.remove(listener);
            }
        }
    }

    public void addEzDisplayListener(MiteNorSession.SessionListener listener) {
        synchronized (ezDisplayListeners) {
            if (!ezDisplayListeners.contains(listener)) {
                ezDisplayListeners.add(listener);
            }
        }
    }

    public void addDisplayListener(DisplayApi.DisplayListener listener) {
        synchronized (ApiManager.this.displayListeners) {
            if (!ApiManager.this.displayListeners.contains(listener)) {
                ApiManager.this.displayListeners.add(listener);
            }
        }
    }

    public void removeDeviceListener(DeviceStateListener listener) {
        synchronized (ApiManager.this.deviceListeners) {
            if (ApiManager.this.deviceListeners.contains(listener)) {
                ApiManager.this.deviceListeners.remove(listener);
            }
        }
    }

    public void addDeviceListener(DeviceStateListener listener) {
        synchronized (ApiManager.this.deviceListeners) {
            if (!ApiManager.this.deviceListeners.contains(listener)) {
                ApiManager.this.deviceListeners.add(listener);
            }
        }
    }

    public void removeConnectionManager(ConnectionManager cm) {
        synchronized (ApiManager.this.connectionManagers) {
            if (ApiManager.this.connectionManagers.contains(cm)) {
                ApiManager.this.connectionManagers.remove(cm);
            }
        }
    }

    public void addConnectionManager(ConnectionManager cm) {
        synchronized (ApiManager.this.connectionManagers) {
            if (!ApiManager.this.connectionManagers.contains(cm)) {
                ApiManager.this.connectionManagers.add(cm);
            }
        }
    }

    /**
     * Shuts the mirror controller down and drops it. Output methods create a new one when they are
     * next granted.
     */
    public void stopMirror() {
        if (mirror != null) {
            mirror.shutdown();
            mirror = null;
        }
    }

    /**
     * Moves the connection to another device while keeping the state stack, so connectAndResume
     * replays the current mode on the new device. Automatic reconnect is switched off first.
     * Leaving H.264 streaming for a device without H.264 support stops the screen-cast service
     * before anything else.
     */
    public void switchDevice(DeviceInfo deviceInfo) {
        reconnectAllowed = false;
        if (currentState() == ConnectionState.H264_STREAMING && !deviceInfo.supportH264Streaming()) {
            // disconnect first
            stopMirrorService();
        }
        stopMirror();
        disconnectAuthorization();
        // A PigeonDeviceInfo device in IDLE is left unconnected. Every other case goes through the
        // passcode check, with isLocalDevice set to false.
        if (currentState() == ConnectionState.IDLE && deviceInfo instanceof PigeonDeviceInfo) {
            // no need to reconnect
        } else {
            checkPasscodeAndConnect(false);
        }
    }

    /**
     * Sends one audio buffer per call. Once authorizationApi is set, each call is answered at once
     * through the synchronous granted path.
     */
    public void sendAudio(final ByteBuffer buffer, final int size) {
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (audioStreamer == null) {
                    createAudioStreamer();
                }

                if (audioStreamer != null) {
                    audioStreamer.sendAudioData(buffer, size);
                }
            }
        });
    }

    /**
     * Sends one H.264 frame and records the given state. A Google Cast device that is not yet
     * displaying has its display started first. Each frame goes through connect, which answers
     * synchronously once connected.
     */
    public void sendCaptureFrame(final byte[] buffer, final int offset, final int length, final ConnectionState state) {
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                if (mirror != null) {

                    // Only Google Cast needs the display started explicitly, and only while it is
                    // not already displaying.
                    if (DeviceManager.getInstance().getDeviceInfo() instanceof GoogleCastDeviceInfo && !mirror.isDisplaying()) {
                        ensureCaptureReady();
                    }

                    changeState(state);

                    mirror.sendH264Frame(buffer, offset, length);
                }
            }
        });
    }

    /**
     * Capture frames are recorded as CAPTURE. sendMirrorFrame records the same kind of frame as
     * H264_STREAMING.
     */
    public void sendCapture(byte[] buffer, int offset, int length) {
        sendCaptureFrame(buffer, offset, length, ConnectionState.CAPTURE);
    }

    /**
     * Sends one JPEG frame and records DISPLAY. When coming from CAPTURE, changeState pops back
     * instead of pushing DISPLAY.
     */
    public void sendDisplayStream(final InputStream ins, final long length) {
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                if (mirror != null) {
                    changeState(ConnectionState.DISPLAY);

                    if (mirror.isDisplaying()) {
                        mirror.sendJpegFrame(ins, length);
                    } else {
                        // When the mirror is not yet displaying, the frame is delayed 500 ms on
                        // the main thread. The runnable starts the display and then sends the
                        // frame, reading the mirror field when it runs.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ensureCaptureReady();
                                mirror.sendJpegFrame(ins, length);
                            }
                        }, 500);
                    }
                }
            }
        });
    }

    /**
     * Sends one YUV camera frame and records LIVECAM. The display is started on the mirror when it
     * is not already displaying.
     */
    public void sendLiveCamFrame(final YuvImage image, final int size) {
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                if (mirror != null) {
                    changeState(ConnectionState.LIVECAM);

                    if (!mirror.isDisplaying()) {
                        mirror.startDisplay();
                    }

                    mirror.sendYuvFrame(image, size);
                }
            }
        });
    }

    /**
     * Sends one H.264 mirror frame and records H264_STREAMING. The first such frame also starts
     * the screen-cast path through changeState's standby logic.
     */
    public void sendMirrorFrame(final byte[] buffer, final int offset, final int length) {
        connect(DeviceManager.getInstance().getDeviceInfo(), new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                showRequestDenied();
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
                if (mirror == null) {
                    createMirrorController();
                }

                if (mirror != null) {

                    // Unlike sendCaptureFrame, the Google Cast display start runs on every frame,
                    // whether or not the mirror is already displaying.
                    if (DeviceManager.getInstance().getDeviceInfo() instanceof GoogleCastDeviceInfo) {
                        ensureCaptureReady();
                    }

                    changeState(ConnectionState.H264_STREAMING);

                    mirror.sendH264Frame(buffer, offset, length);
                }
            }
        });
    }

    /**
     * Runs only when the HostControlGateway instance and its Bluetooth device exist. The adapter
     * is always set up in that case. The JSON form of the device is recorded in the debug history
     * with a capability notification only when cross-border consent is allowed.
     */
    public void sendBluetoothInfo(){
        HostControlGateway inst = HostControlGateway.getInstance();
        if (inst != null) {
            if (inst.getBluetoothDevice() != null){
                standbyHelper.setupAdapter(DeviceManager.getInstance().getActivity());
                if(CrossBorderConsent.isAllowed(Application.getContext())){
                    Gson gson = new Gson();
                    String subTitle = "[Success]" + "Bluetooth Capability Info";
                    String content = gson.toJson((inst.getBluetoothDevice()));
                    LogEntry log = new LogEntry(subTitle,content);
                    DebugHistory.recordAndNotify(Application.getContext(), log, NotificationConfig.NotificationOption.NOTIFICATION_DEVICE_CAPABILITY);
                }
            }
        }
    }

    /**
     * Stores the listener for this class's own authorization callbacks and also passes it to
     * connectDevice. A nonzero size different from the current one forces a new connection.
     */
    public void connectWithListener(AuthorizationApi.AuthorizationListener listener, int width, int height) {
        setPendingListener(listener);
        connectDevice(DeviceManager.getInstance().getDeviceInfo(), listener, width, height);
    }

    /**
     * A 0x0 size means this call never forces a reconnect because of resolution; see
     * isResolutionChanged.
     */
    public void connect(DeviceInfo deviceInfo, final AuthorizationApi.AuthorizationListener listener) {
        connectDevice(deviceInfo, listener, 0, 0);
    }

    /**
     * Returns null, after logging, for any device that is not a PigeonDeviceInfo. Otherwise the
     * session is created once and then reused.
     */
    public MiteNorSession getEzDisplayApi() {
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
        if (!(deviceInfo instanceof PigeonDeviceInfo)) {
            LogUtil.logVerbose("ApiManager", " device is not mitenor : " + deviceInfo.getClass().getSimpleName());
            return null;
        }

        if (ezDisplay == null) {
            createEzDisplay();
        }

        return ezDisplay;
    }

    /**
     * A ProjectorApi connection supplies the width through getDuration(); any other connection, or
     * none, gives 1. getDeviceHeight follows the same rule with getPosition2().
     */
    public int getDeviceWidth() {
        if (authorizationApi instanceof ProjectorApi) {
            return ((ProjectorApi) authorizationApi).getDuration();
        } else {
            return 1;
        }
    }

    public int getDeviceHeight() {
        if (authorizationApi instanceof ProjectorApi) {
            return ((ProjectorApi) authorizationApi).getPosition2();
        } else {
            return 1;
        }
    }

    /**
     * Decodes the stream, scales it without filtering to the size VideoSizeUtils computes for the
     * device, records DISPLAY and hands the bitmap to an ImagePresenter. No authorization step is
     * involved.
     */
    public void showImage(final InputStream data, final DeviceInfo deviceInfo) {
        final Bitmap bitmap = BitmapFactory.decodeStream(data);
        Size size = VideoSizeUtils.computeDeviceSize(deviceInfo, bitmap.getWidth(), bitmap.getHeight(), 0);
        final Bitmap b = Bitmap.createScaledBitmap(
                bitmap, size.getWidth(),
                size.getHeight(), false);
        changeState(ConnectionState.DISPLAY);
        ImagePresenter presentItem = new ImagePresenter();
        presentItem.present(b);
    }

    /**
     * Reports only whether an authorization object exists, not whether the device has granted
     * access.
     */
    public boolean isConnected() {
        return authorizationApi != null;
    }

    /**
     * Stops the Bluetooth helper before disconnecting, and nulls the field so the next connect
     * builds a new authorization object.
     */
    public void disconnectAuthorization() {
        if (authorizationApi != null) {
            stopStandbyHelper();
            authorizationApi.disconnect();
            authorizationApi = null;
        }
    }

    /**
     * Tears down the connection and every output controller and resets the stack to IDLE, but
     * keeps the registered listeners. The player and ezDisplay are left to releasePlayer and
     * releaseEzDisplay.
     */
    public void disconnectAndReset() {
        disconnectAuthorization();
        stopStreamer();
        stopMediaService();
        stopMirror();
        stopAudio();
        resetStateStack();
    }

    /**
     * Same teardown as disconnectAndReset, except that it keeps the state stack, clears the
     * listener lists and stops the Bluetooth helper even when there was no connection.
     */
    public void disconnectAll() {
        disconnectAuthorization();
        stopStreamer();
        stopMediaService();
        stopMirror();
        stopAudio();
        clearListeners();
        stopStandbyHelper();
    }

    /**
     * Clears four of the five listener lists; ezDisplayListeners stays registered.
     */
    public void clearListeners() {
        mediaListeners.clear();
        displayListeners.clear();
        connectionManagers.clear();
        deviceListeners.clear();
    }

    /**
     * Reads the entry below the top without changing the stack. With fewer than two entries it
     * reports IDLE.
     */
    public ConnectionState previousState() {
        if (stateStack.size() >= 2) {
            return (ConnectionState) stateStack.elementAt(stateStack.size() - 2);
        }
        return ConnectionState.IDLE;
    }

    /**
     * Pops the current mode and restarts whatever mode is now on top. With only one entry it does
     * nothing, so the IDLE base is never removed.
     */
    public void restorePreviousState() {
        Activity activity = DeviceManager.getInstance().getActivity();
        ConnectionState currentState = currentState();
        if (stateStack.size() >= 2) {
            stateStack.pop();

            ConnectionState restoreState = currentState();

            LogUtil.logVerbose("ApiManager", "currentState = " + currentState + " restoreState = " + restoreState);

            // Leaving H.264 streaming always turns the Bluetooth helper off, whatever mode is
            // restored.
            if (currentState == ConnectionState.H264_STREAMING) {
                stopStandbyHelper();
            }

            // Returning to H.264 is skipped while a stream is playing or paused, or when the
            // service type changed since the stream began; the latter also clears
            // savedServiceType. Otherwise the mirror is shut down and the screen-cast service and
            // Bluetooth helper are restarted.
            if (restoreState == ConnectionState.H264_STREAMING) {
                if (isStreamerActive()) {
                    LogUtil.logVerbose("ApiManager", "keep playing, don't change state");
                    return;
                } else if(isServiceChanged()) {
                    LogUtil.logVerbose("ApiManager", "service changed , clear saved streaming state and ignore");
                    savedServiceType = null;
                    return;
                }
                stopMirrorCapture();
                stopMirror();
                startMirrorService();
                startStandbyHelper();
            } else if (restoreState == ConnectionState.CAPTURE) {
                if (isStreamerActive()) {
                    LogUtil.logVerbose("ApiManager", "keep playing, don't change state");
                    return;
                }

                // Returning to CAPTURE restarts capture with the stored view and mode only when
                // the mirror preference is on for the current service. Otherwise it pops again.
                if (isMirrorEnabledForCurrent()) {
                    startCapture(captureView, captureMode);
                    startMirrorCapture();
                } else {
                    // This recursive call pops one more level. Example: [IDLE, DISPLAY, CAPTURE,
                    // STREAM] with mirroring off pops STREAM, then CAPTURE, and shows the standby
                    // image for DISPLAY.
                    restorePreviousState();
                }
            } else if (restoreState == ConnectionState.DISPLAY) {
                StreamingHelper.startStandbyImage(activity);
            } else if (restoreState == ConnectionState.IDLE) {
                // Returning to IDLE shows the standby image only when this session is the host.
                if (DeviceManager.getInstance().getHostSession().isHost()) {
                    StreamingHelper.startStandbyImage(activity);
                }
            }
        }
    }

    public void stopPlayerUi() {
        if (player != null) {
            player.clearTextureView();
        }
    }

    /**
     * Records STREAM without starting anything.
     */
    public void setStreamState() {
        changeState(ConnectionState.STREAM);
    }

    /**
     * The view is stored for streamers created later and applied at once to an existing one,
     * whatever the device type.
     */
    public void setPreviewView(TextureView textureView) {
        previewView = textureView;
        if (streamer != null) {
            streamer.setTextureView(textureView);
        }
    }

    /**
     * The same rule as setPreviewView, applied to the player.
     */
    public void setSecondaryView(TextureView textureView) {
        secondaryView = textureView;
        if (player != null) {
            player.setTextureView(textureView);
        }
    }

    public void setReconnectAllowed(boolean reconnectAllowed) {
        this.reconnectAllowed = reconnectAllowed;
    }

    /**
     * With a streamer present, the subtitle is uploaded at once on the caller's thread. Otherwise
     * it waits for the next startPlaylist or startMediaPlayback.
     */
    public void setPendingStream(InputStream ins, String fileName) {
        if (streamer != null) {
            streamer.uploadSubtitle(ins, fileName);
        } else {
            pendingStream = ins;
            pendingStreamName = fileName;
        }
    }

    public boolean isH264Streaming() {
        return currentState() == ConnectionState.H264_STREAMING;
    }

    public boolean isReconnectAllowed() {
        return reconnectAllowed;
    }

    /**
     * Active means PLAYING or PAUSED; any other state, or no streamer, counts as inactive.
     */
    public boolean isStreamerActive() {
        if (streamer == null) {
            return false;
        }
        return MediaPlayerApi.State.PLAYING == streamer.getState() ||
                MediaPlayerApi.State.PAUSED == streamer.getState();
    }

    public boolean isPlayerActive() {
        if (player == null) {
            return false;
        }
        return MediaPlayerApi.State.PLAYING == player.getState() ||
                MediaPlayerApi.State.PAUSED == player.getState();
    }

    /**
     * Each media player callback is passed to every listener in mediaListeners, in the order they
     * were registered.
     */
    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int resultCode, String resultString) {
        synchronized (mediaListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> iterator = mediaListeners.iterator();
            while (iterator.hasNext()) {
                MediaPlayerApi.MediaPlayerStateListener listener = iterator.next();
                listener.mediaPlayerDidFailed(api, resultCode, resultString);
            }
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {
        synchronized (mediaListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> iterator = mediaListeners.iterator();
            while (iterator.hasNext()) {
                MediaPlayerApi.MediaPlayerStateListener listener = iterator.next();
                listener.mediaPlayerDidStart(api);
            }
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
        synchronized (mediaListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> iterator = mediaListeners.iterator();
            while (iterator.hasNext()) {
                MediaPlayerApi.MediaPlayerStateListener listener = iterator.next();
                listener.mediaPlayerDidStop(api, cause);
            }
        }
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {
        synchronized (mediaListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> iterator = mediaListeners.iterator();
            while (iterator.hasNext()) {
                MediaPlayerApi.MediaPlayerStateListener listener = iterator.next();
                listener.mediaPlayerDurationIsReady(api, duration);
            }
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {
        synchronized (mediaListeners) {
            Iterator<MediaPlayerApi.MediaPlayerStateListener> iterator = mediaListeners.iterator();
            while (iterator.hasNext()) {
                MediaPlayerApi.MediaPlayerStateListener listener = iterator.next();
                listener.mediaPlayerTimeDidChange(api, time);
            }
        }
    }

    @Override
    public void onConnectionFailed(Api api, Exception e) {
        synchronized (connectionManagers) {
            Iterator<ConnectionManager> iterator = connectionManagers.iterator();
            while (iterator.hasNext()) {
                ConnectionManager listener = iterator.next();
                listener.onConnectionFailed(api, e);
            }
        }
    }

    /**
     * After forwarding, a 1x1 report turns the Bluetooth helper on only during H.264 streaming.
     * Any other size turns it off, and 1x1 outside H.264 leaves the helper unchanged.
     */
    @Override
    public void positionDidChange(DisplayApi displayApi, int position, int duration) {
        synchronized (displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = displayListeners.iterator();
            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();
                listener.positionDidChange(displayApi, position, duration);
            }

            if(position == 1 && duration == 1) {
                if (isH264Streaming()) {
                    startStandbyHelper();
                }
            }else {
                stopStandbyHelper();
            }
        }
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
        synchronized (displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = displayListeners.iterator();
            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();
                listener.remoteRequestToStopDisplaying(displayApi);
            }
        }
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, final int deviceWidth, final int deviceHeight) {
        synchronized (displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = displayListeners.iterator();
            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();
                listener.remoteRequestToStartDisplaying(displayApi, deviceWidth, deviceHeight);
            }
        }
    }

    /**
     * The stack is reset to IDLE before the listeners run, so they see IDLE from currentState.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi displayApi) {
        AppState.setEnabled(true);
        resetStateStack();
        synchronized (displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = displayListeners.iterator();
            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();
                listener.remoteRequestToDisconnect(displayApi);
            }
        }
    }

    @Override
    public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {
        synchronized (displayListeners) {
            Iterator<DisplayApi.DisplayListener> iterator = displayListeners.iterator();
            while (iterator.hasNext()) {
                DisplayApi.DisplayListener listener = iterator.next();
                listener.roleDidChange(displayApi, role);
            }
        }
    }

    /**
     * Forwards to pendingListener, resets playback and shows the request-denied dialog. Unlike
     * showRequestDenied, it does not disconnect and does not check whether the activity is
     * finishing.
     */
    @Override
    public void authorizationIsDenied(AuthorizationApi authorizationApi, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
        if (pendingListener != null) {
            pendingListener.authorizationIsDenied(authorizationApi, reason);
        }

        DeviceManager.getInstance().resetPlayback(DeviceManager.getInstance().getActivity());

        NonCancelableDialogFragment.newInstanceWithResTitle(
                0, DeviceManager.getInstance().getActivity().getString(R.string.message_request_denied), android.R.drawable.ic_dialog_info)
                .show(DeviceManager.getInstance().getActivity().getFragmentManager(), DeviceManager.getInstance().getActivity().getString(R.string.title_request_denied));
    }

    @Override
    public void authorizationIsGranted(AuthorizationApi authorizationApi, int deviceWidth, int deviceHeight) {
        if (pendingListener != null) {
            pendingListener.authorizationIsGranted(authorizationApi, deviceWidth, deviceHeight);
        }
    }

    /**
     * Denial handler shared by the output methods: it drops the connection, resets playback, and
     * shows the dialog only when the activity is not finishing.
     */
    public void showRequestDenied() {
        disconnectAuthorization();
        DeviceManager.getInstance().resetPlayback(DeviceManager.getInstance().getActivity());
        if (!DeviceManager.getInstance().getActivity().isFinishing()) {
            NonCancelableDialogFragment.newInstanceWithResTitle(
                    0, DeviceManager.getInstance().getActivity().getString(R.string.message_request_denied), android.R.drawable.ic_dialog_info)
                    .show(DeviceManager.getInstance().getActivity().getFragmentManager(), DeviceManager.getInstance().getActivity().getString(R.string.title_request_denied));
        }
    }

    /**
     * Called by connectAndResume in both the granted and denied cases, with the device that was
     * being connected.
     */
    public void notifyDeviceListeners(DeviceInfo deviceInfo) {
        synchronized (ApiManager.this.deviceListeners) {
            Iterator<DeviceStateListener> iterator = ApiManager.this.deviceListeners.iterator();
            while (iterator.hasNext()) {
                DeviceStateListener listener = iterator.next();
                listener.onDeviceChanged(deviceInfo);
            }
        }
    }

    /**
     * Streaming controller used by startPlaylist and startMediaPlayback and the streamer control
     * methods. stopStreamer nulls it.
     */
    MediaPlayerController streamer;

    /**
     * Mirror controller shared by the display, capture, live camera and H.264 paths. It is created
     * on demand in granted callbacks and nulled by stopMirror.
     */
    DisplayController mirror;

    /**
     * Starts capture with the "default" mode.
     */
    public void startCaptureView(CaptureView cv) {
        startCapture(cv, "default");
    }

    /**
     * Stack of ConnectionState values; its bottom is IDLE after construction and after
     * resetStateStack. It is a raw Stack, so readers cast each element.
     */
    private Stack stateStack;

    /**
     * Last playlist item started by startPlaylist, replayed by restartPlayback on devices with
     * playlist support.
     */
    MediaItemInfo currentPlaylistItem = null;

}
