/*
 * Process-wide singleton that holds the current device, a lazily built ApiManager and
 * DevicePlayer, the active controller and the open host-request prompt. selectDevice points the
 * media APIs at a device and notifies listeners, and storeDevice saves it for auto-connect as a
 * separate step. disconnect tears down both the APIs and the controller. The player window's state
 * is tracked by onPlayerShown and onPlayerClosed, so handleRemoteStop only acts on a window that
 * is open. Host requests may arrive on any thread and are moved to the UI thread; their answers go
 * to the callback if one is set, and to the listener otherwise.
 */
package device;

import account.MiteNorUrls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.mitenor.R;

import account.HostControlGateway;
import account.LastDevicePrefs;
import app.config.FeatureFlags;
import app.devicecontrol.ControllerFactory;
import app.devicecontrol.DeviceController;
import app.mitenor.media.ApiManager;
import app.wifi.WifiUtils;
import hostrequest.HostRequestCallback;
import hostrequest.HostRequestListener;
import wei.mark.standout.StandOutWindow;

/**
 * The one place that holds the app's device state: the screen in front, the device that is
 * connected now, its controller and media APIs, and the prompt for another phone's request to
 * display.
 */
public class DeviceManager {
    /**
     * Created eagerly when the class loads, so every caller shares this one instance and all of
     * its mutable state.
     */
    private static final DeviceManager instance = new DeviceManager();

    /**
     * Told the device's answer to this phone's own request to display.
     */
    public interface AnswerListener {
        void onAnswer(String answer);
    }

    private Activity activity;
    /**
     * Starts as the demo device, so getConnectionState reports 0 and storeDevice saves nothing
     * until a real device is selected.
     */
    private DeviceInfo deviceInfo = DemoDeviceInfo.getInstance();
    private ApiManager apiManager;
    private DeviceController controller;
    private final HostSession hostSession = new HostSession();
    private HostRequestListener hostRequestListener;
    private HostRequestCallback hostRequestCallback;
    private AnswerListener answerListener;
    /**
     * Holds at most one prompt, because promptHostRequest dismisses the previous one before
     * building a new one.
     */
    private AlertDialog hostRequestDialog;
    private DevicePlayer player;
    private MediaPlayerWindow.StreamErrorListener streamErrorListener;
    /**
     * Set by onPlayerShown and cleared by onPlayerClosed; handleRemoteStop closes the window only
     * while this is true.
     */
    private boolean playerOpen;

    public static DeviceManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The connected device; the demo device until another is picked.
     */
    /**
     * The maker's server that the app uses (its base URL).
     */
    public String getCurrentServer() {
        // Read from the application context on every call rather than cached here.
        return MiteNorUrls.getServerBaseUrl(com.teltetix.iezvu.app.Application.getAppContext());
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an ApiManager. Every
     * later call returns the same instance.
     */
    public synchronized ApiManager getApiManager() {
        if (apiManager == null) {
            apiManager = new ApiManager();
        }
        return apiManager;
    }

    /**
     * Makes the device the current one: the media APIs move to it and the screens are told.
     */
    public void selectDevice(DeviceInfo deviceInfo) {
        // The field is set before the APIs switch, so code that reads getDeviceInfo during the
        // switch or the notification already sees the new device.
        this.deviceInfo = deviceInfo;
        getApiManager().switchDevice(deviceInfo);
        getApiManager().notifyDeviceListeners(deviceInfo);
    }

    /**
     * Remembers the device, with the Wi-Fi network it was on, for the next start's auto-connect;
     * the demo device is not remembered.
     */
    public void storeDevice(DeviceInfo deviceInfo) {
        // The demo device is never saved. Without an activity nothing is saved either, because
        // both the SSID lookup and the preference write need it as their context.
        if (!(deviceInfo instanceof DemoDeviceInfo) && activity != null) {
            LastDevicePrefs.saveLastDevice(deviceInfo.getName(), WifiUtils.getConnectedSsid(activity), activity);
        }
    }

    public DeviceController createController(Activity activity, DeviceInfo deviceInfo) {
        // Any previous controller is released first, so at most one controller is held at a time.
        clearController();
        controller = ControllerFactory.create(activity, deviceInfo);
        return controller;
    }

    public void clearController() {
        if (controller != null) {
            // Nulled after release so that a second clearController call does not release the same
            // controller again.
            controller.release();
            controller = null;
        }
    }

    /**
     * Ends the connection to the device: its media APIs and its controller.
     */
    public void disconnect() {
        // getApiManager may build a fresh ApiManager here if none existed yet. The APIs disconnect
        // before the controller is released.
        getApiManager().disconnectAll();
        clearController();
    }

    public HostSession getHostSession() {
        return hostSession;
    }

    /**
     * The device's media player, for the app's players.
     */
    public synchronized DevicePlayer getPlayer() {
        // Built on first use around the shared ApiManager and then kept, so the playlist index
        // survives from one screen to the next.
        if (player == null) {
            player = new DevicePlayer(getApiManager());
        }
        return player;
    }

    public void increaseVolume() {
        getPlayer().increaseVolume();
    }

    public void decreaseVolume() {
        getPlayer().decreaseVolume();
    }

    /**
     * Opens the media player window and hands it what to play; requestCode tells what the bundle
     * holds (0 a web page's video, 1 one media URL, 2 a server playlist, 3 a list of URLs).
     */
    public void startMediaPlayer(Activity activity, Bundle bundle, int requestCode) {
        // The data goes first: a window not shown yet binds the playlist service for it.
        StandOutWindow.sendData(activity, MediaPlayerWindow.class, 0, requestCode, bundle);
        // Runs after sendData, as the comment above requires. Window id 0 is the same id that
        // handleRemoteStop passes.
        StandOutWindow.a0(activity, MediaPlayerWindow.class, 0);
    }

    /**
     * The device stopped, or the list came to its end: the media player window closes.
     */
    public void handleRemoteStop(Context context) {
        if (playerOpen) {
            // Uses window id 0, the one opened in startMediaPlayer. While playerOpen is false this
            // line is skipped.
            StandOutWindow.d(context, MediaPlayerWindow.class, 0);
        }
    }

    /**
     * Closes the media player window, if one is open, which stops what it plays on the device.
     */
    public void stopCurrentPlayer(Activity activity) {
        // Takes the same path as a remote stop, so it does nothing while no player window is
        // recorded as open.
        handleRemoteStop(activity);
    }

    /**
     * The photo viewer that sends its picture to the device lets go of it, so that the next
     * viewer's picture goes instead.
     */
    public void stopPhotoViewer(Activity activity) {
        getApiManager().detachCaptureView();
    }

    public void onPlayerShown() {
        playerOpen = true;
    }

    /**
     * The player window shrank to its mini player, which shows no video.
     */
    public void onPlayerHidden() {
        // playerOpen stays true, because the window still exists and handleRemoteStop must still
        // be able to close it.
        getApiManager().stopPlayerUi();
    }

    /**
     * The player window is gone: the device's video no longer draws into it.
     */
    public void onPlayerClosed() {
        // Cleared so that a later handleRemoteStop does not target a window that is gone.
        playerOpen = false;
        getApiManager().stopPlayerUi();
    }

    public MediaPlayerWindow.StreamErrorListener getStreamErrorListener() {
        return streamErrorListener;
    }

    public void setStreamErrorListener(MediaPlayerWindow.StreamErrorListener listener) {
        streamErrorListener = listener;
    }

    /**
     * Whether the device plays a whole playlist by itself ("playlist" in its capabilities).
     */
    public boolean supportsPlaylist() {
        // A null capability value counts as no playlist support.
        return deviceInfo.getCapability() != null && deviceInfo.getCapability().contains("playlist");
    }

    /**
     * Bluetooth sound is off for a device that tells no Bluetooth of its own.
     */
    public boolean isBluetoothAudioDisabled() {
        HostControlGateway gateway = HostControlGateway.getInstance();
        // A missing gateway instance also counts as disabled.
        return gateway == null || gateway.getBluetoothDevice() == null;
    }

    /**
     * 1 while a real device (not the demo) is the current one, else 0.
     */
    public int getConnectionState() {
        // Depends only on the type of the current device object, not on any live link;
        // getSessionState asks about the live session.
        return deviceInfo instanceof DemoDeviceInfo ? 0 : 1;
    }

    /**
     * 1 while the device has granted this phone its display, else 0.
     */
    public int getSessionState() {
        // Asks the ApiManager about the live session on every call, so the answer can change
        // without the current device changing.
        return getApiManager().isConnected() ? 1 : 0;
    }

    /**
     * The device takes the phone's sound (AAC-ELD), which the phone can record from Android 10 on.
     */
    public boolean isMicAvailable() {
        // Both conditions must hold: the device supports AAC-ELD and the phone runs API level 29
        // or higher.
        return deviceInfo.supportAACELD() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The screen size that pictures for the device are made for: full HD where the app's
     * configuration allows it, else 720p.
     */
    public int[] getDeviceResolution(DeviceInfo deviceInfo) {
        // The result depends only on the flag: true gives {1920, 1080} and false gives {1280,
        // 720}.
        return FeatureFlags.supportsFullHd() ? new int[]{1920, 1080} : new int[]{1280, 720};
    }

    /**
     * The display's split as the device last told: how many phones share it, and this phone's
     * place (ApiManager gives the two as the device's width and height).
     */
    public int getSplitCount() {
        return getApiManager().getDeviceWidth();
    }

    public int getSplitPosition() {
        return getApiManager().getDeviceHeight();
    }

    /**
     * Stops what the device plays for this phone.
     */
    public void resetPlayback(Context context) {
        getApiManager().stopStreamerPlayback();
    }

    public AnswerListener getAnswerListener() {
        return answerListener;
    }

    public void setHostRequestListener(HostRequestListener listener) {
        this.hostRequestListener = listener;
    }

    public void setHostRequestCallback(HostRequestCallback callback) {
        this.hostRequestCallback = callback;
    }

    /**
     * The full screen that the host allowed: this phone's display goes to the whole screen.
     */
    public void enterFullScreen() {
        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway != null) {
            // Without a gateway the request is skipped and nothing tells the caller.
            gateway.requestStream();
        }
    }

    /**
     * Asks the host (this phone) whether another phone may display: its name and address are in
     * the bundle ("com.teltetix.iezvu.widget.HostRequestDialog.hostname" and ".ip"); the answer
     * goes to the host request callback for a full-screen request, else to the listener.
     */
    public void showHostRequest(final Activity activity, final Bundle bundle) {
        // The device asks on its session's thread; the prompt is built on the screen's.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built and shown here on the UI thread, which Android requires for
                // an AlertDialog.
                promptHostRequest(activity, bundle);
            }
        });
    }

    private void promptHostRequest(Activity activity, Bundle bundle) {
        // Any prompt still showing is dismissed first, so only the newest request is on screen and
        // hostRequestDialog never refers to an older one.
        dismissHostRequest(activity);
        String hostname = bundle.getString("com.teltetix.iezvu.widget.HostRequestDialog.hostname");
        String ip = bundle.getString("com.teltetix.iezvu.widget.HostRequestDialog.ip");
        // A missing flag reads as false, which gives the ordinary request prompt with its extra
        // full-screen button.
        boolean fullscreen = bundle.getBoolean("com.teltetix.iezvu.widget.HostRequestDialog.requestfullscreen");
        // The prompt cannot be cancelled, so back or a touch outside cannot leave a request
        // unanswered; only a button ends it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(fullscreen ? R.string.host_request_fullscreen_title : R.string.host_request_title)
                .setMessage(hostname + " (" + ip + ")")
                .setCancelable(false)
                .setPositiveButton(R.string.host_request_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback takes precedence: when both are set, the listener is not
                        // told. With neither set, the click does nothing beyond closing the
                        // dialog.
                        if (hostRequestCallback != null) {
                            hostRequestCallback.onAllow();
                        } else if (hostRequestListener != null) {
                            hostRequestListener.onAllow();
                        }
                    }
                })
                .setNegativeButton(R.string.host_request_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hostRequestCallback != null) {
                            hostRequestCallback.onDeny();
                        } else if (hostRequestListener != null) {
                            hostRequestListener.onDeny();
                        }
                    }
                });
        // The full-screen button appears only on ordinary requests, so a full-screen request
        // cannot be raised again from its own prompt.
        if (!fullscreen) {
            builder.setNeutralButton(R.string.host_request_fullscreen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This button reports to the listener only, never to the callback.
                    if (hostRequestListener != null) {
                        hostRequestListener.onFullscreen();
                    }
                }
            });
        }
        // The reference is kept so that dismissHostRequest and the next prompt can close this one.
        hostRequestDialog = builder.create();
        hostRequestDialog.show();
    }

    public void dismissHostRequest(Context context) {
        if (hostRequestDialog != null) {
            // Nulled so that a second dismiss does nothing.
            hostRequestDialog.dismiss();
            hostRequestDialog = null;
        }
    }

    /**
     * Forgets the request after a full-screen answer, so the prompt's callback is not used again.
     */
    public void clearHostRequest() {
        // Only the references are dropped: the dialog is not dismissed here, and the listener is
        // kept for later prompts.
        hostRequestCallback = null;
        hostRequestDialog = null;
    }
}
