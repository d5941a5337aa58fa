/*
 * Holds one MediaPlayerApi for a device with the same connect, play and event-relay behaviour as
 * MediaPlayerController, but with fewer controls. It adds clearTextureView, which asks a VLC-based
 * player to resize to its parent.
 */
package app.mitenor.media;

import android.content.Context;
import android.view.TextureView;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import mediainfo.MediaItemInfo;
import app.player2.VlcMediaPlayerApi;
import player.ExtendedPlayerApi;

public class MediaPlayerSession implements MediaPlayerApi.MediaPlayerStateListener{
    private MediaPlayerApi player;
    private MediaPlayerApi.MediaPlayerStateListener listener;

    /**
     * Disconnects any previous player before building and connecting the new one, then stores the
     * listener that gets the relayed events.
     */
    public void connect(DeviceInfo  deviceInfo, MediaPlayerApi.MediaPlayerStateListener listener, ConnectionManager connectionManager){
        if(player != null){
            player.disconnect();
            player = null;
        }
        player = (MediaPlayerApi) new MediaPlayerApiBuilder(MiteNorSdk.getSharedSdk(), deviceInfo)
                .setMediaPlayerStateListener(this)
                .setConnectionManager(connectionManager)
                .build();
        player.connect();
        this.listener = listener;
    }
    /**
     * UNKNOWN when no player is connected.
     */
    public MediaPlayerApi.State getState(){
        return player != null ? player.getState() : MediaPlayerApi.State.UNKNOWN;
    }
    /**
     * Without a player the NullPointerException is caught and logged and false is returned.
     */
    public boolean play(Context context, String mediaUrl, String subtitle, long selectedSubtitle, String mediaFrom){
        try {
            return player.play(context, mediaUrl, subtitle, selectedSubtitle, mediaFrom);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;

    }

    /**
     * False unless the player is an ExtendedPlayerApi and the call succeeds.
     */
    public boolean playMedia(Context context, MediaItemInfo mediaItemInfo) {
        try {
            if(player instanceof ExtendedPlayerApi) return ((ExtendedPlayerApi)player).playMedia(context,
                    mediaItemInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * After this, getState reports UNKNOWN and play returns false until connect runs again.
     */
    public void disconnect(){
        if(player != null){
            player.disconnect();
            player = null;
        }
    }
    /**
     * Only a VLC-based player takes a view; for others this does nothing.
     */
    public void setTextureView(TextureView view){
        if(player instanceof VlcMediaPlayerApi){
            VlcMediaPlayerApi vlcPlayerApi = (VlcMediaPlayerApi)player;
            vlcPlayerApi.setVideoView(view);
        }
    }
    /**
     * Playback stops but the connection stays open.
     */
    public void stop(){
        if(player != null)
            player.stop();
    }

    /**
     * State callbacks pass straight through to the listener set in connect.
     */
    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int errorCode, String message) {
        listener.mediaPlayerDidFailed(mediaPlayerApi, errorCode, message);
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayerApi) {
        listener.mediaPlayerDidStart(mediaPlayerApi);
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayerApi, MediaPlayerApi.Cause cause) {
        listener.mediaPlayerDidStop(mediaPlayerApi, cause);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long l) {
        listener.mediaPlayerDurationIsReady(mediaPlayerApi, l);
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, long l) {
        listener.mediaPlayerTimeDidChange(mediaPlayerApi, l);
    }

    /**
     * Resizes the VLC player's video to its parent rather than detaching the view; other players
     * are left alone.
     */
    public void clearTextureView() {
        if(player instanceof VlcMediaPlayerApi){
            VlcMediaPlayerApi vlcPlayerApi = (VlcMediaPlayerApi)player;
            vlcPlayerApi.resizeToParent();
        }
    }
}
