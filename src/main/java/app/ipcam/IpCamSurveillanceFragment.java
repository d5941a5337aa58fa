/*
 * Plays one IP camera stream through the shared player from DeviceManager and shows an error
 * dialog if playback fails. The URL is carried in the fragment arguments. onCreate wraps it in a
 * one-item playlist, made as JSON by PlaylistJson and parsed back by Gson into MediaItemInfo.
 * onCreateView binds the texture view, loads that playlist, registers as the player's state
 * listener and takes a partial wake lock; onDestroy releases the lock, unregisters, then stops and
 * releases the player. Most playlist and player callbacks are empty; only mediaPlayerDidFailed
 * acts.
 */
package app.ipcam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import mediainfo.MediaItemInfo;
import playlist.PlaylistJson;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.media.item.MediaItem;
import com.google.gson.Gson;

import device.DeviceManager;

import org.jetbrains.annotations.NotNull;

import app.playlist2.PlaylistCallback;

import java.util.ArrayList;

public class IpCamSurveillanceFragment extends Fragment implements PlaylistCallback, MediaPlayerApi.MediaPlayerStateListener {

    private TextureView surveillanceView;
    private ImageView playPauseButton;
    /**
     * Read from the arguments in onCreate.
     */
    private String mediaUrl;
    private MediaItemInfo mediaPlaylist;
    private PowerManager.WakeLock wakeLock;
    private View statusView;

    /**
     * The no-argument constructor is what the system uses when it recreates the fragment; the
     * arguments set by the other constructor are restored with it.
     */
    public IpCamSurveillanceFragment() {
    }

    /**
     * The stream goes in the arguments, so that the fragment that the system makes again has it.
     */
    public IpCamSurveillanceFragment(String mediaUrl) {
        Bundle args = new Bundle();
        args.putString("mediaUrl", mediaUrl);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by the one-argument constructor. getArguments returns null
        // when none were set, which would fail here.
        mediaUrl = getArguments().getString("mediaUrl");
        ArrayList<String> mediaList = new ArrayList<>();
        mediaList.add(mediaUrl);
        // The URL becomes playlist JSON and is parsed into the MediaItemInfo type that
        // loadPlaylist takes; this fragment then registers as its playlist listener.
        String playList = PlaylistJson.toJson(mediaList, 0);
        mediaPlaylist = new Gson().fromJson(playList, MediaItemInfo.class);
        mediaPlaylist.setMediaPlayListListener(this);
    }

    @Override
    public void onSourceChanged(MediaItemInfo source) {

    }

    @Override
    public void onItemsChanged() {

    }

    @Override
    public void onItemSelected(MediaItem mediaItem, int position) {

    }

    private void acquireWakeLock() {
        // A lock is created and acquired only when this fragment holds none, so repeated
        // onCreateView calls do not stack acquisitions. A partial wake lock keeps the CPU running
        // but not the screen.
        if (wakeLock == null) {
            Context context = Application.getAppContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":onvif_ipcam");

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            // Reset to null so a later acquireWakeLock builds a fresh lock.
            wakeLock = null;
        }
    }

    private void setupViews(View view) {
        surveillanceView = view.findViewById(R.id.tv_surveillance_view);
        statusView = view.findViewById(R.id.tv_play_status);

        // For a demo device the texture view is shown and the status text hidden; otherwise it is
        // the reverse. In both cases the player still receives the display view and the playlist.
        if (DeviceManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
            surveillanceView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
        } else {
            surveillanceView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        }

        DeviceManager.getInstance().getPlayer().setDisplayView(surveillanceView);
        DeviceManager.getInstance().getPlayer().loadPlaylist(getActivity(), mediaPlaylist);
        playPauseButton = view.findViewById(R.id.iv_playpause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play/pause toggling is not implemented
            }
        });
    }

    /**
     * Player callbacks may arrive off the UI thread, so the dialog is built through runOnUiThread.
     * isAdded skips it once the fragment is detached, and its OK pops the back stack to leave this
     * screen.
     */
    private void showConnectError(){
        if (isAdded()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                            .setTitle(R.string.text_msg_title_unable_to_connect_ipcam)
                            .setMessage(R.string.text_msg_hint_unable_to_connect_ipcam)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            })
                            .create().show();

                }
            });

        }
    }

    @Override
    public void onPlaybackEnd() {

    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi api) {

    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {

    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {

    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {

    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) {
        showConnectError();
    }

    @Override
    public void onConfigurationChanged(@NonNull @NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // refreshDisplay runs at once and again after the next global layout, when the view has
        // its new size for the new configuration. The listener removes itself, so it fires only
        // once per change.
        final ViewTreeObserver observer = surveillanceView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DeviceManager.getInstance().getPlayer().refreshDisplay();
                observer.removeOnGlobalLayoutListener(this);
            }

        });
        DeviceManager.getInstance().getPlayer().refreshDisplay();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ip_cam_surveillance, container, false);
        setupViews(view);
        // Registered once the playlist is loaded; onDestroy removes it.
        DeviceManager.getInstance().getPlayer().addStateListener(this);
        acquireWakeLock();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes what onCreateView set up on the shared player: the wake lock goes first, then the
        // listener is removed before the player is stopped and released, so no state callbacks
        // come back to this fragment.
        releaseWakeLock();
        DeviceManager.getInstance().getPlayer().removeStateListener(this);
        DeviceManager.getInstance().getPlayer().stop();
        DeviceManager.getInstance().getPlayer().release();

    }


}
