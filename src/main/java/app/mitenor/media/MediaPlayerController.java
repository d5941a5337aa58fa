/*
 * Wraps one MediaPlayerApi for a device and registers itself as that player's state listener,
 * relaying each player event to the listener given at connect. Before connect, or after
 * disconnect, the null-guarded controls do nothing and return false or UNKNOWN. Track selection,
 * media items and extensions run only when the built player is an ExtendedPlayerApi, and the video
 * view is set only on a VlcMediaPlayerApi.
 */
package app.mitenor.media;

import android.content.Context;
import android.view.TextureView;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import java.io.InputStream;

import mediainfo.MediaItemInfo;
import app.player2.VlcMediaPlayerApi;
import player.ExtendedPlayerApi;

public class MediaPlayerController implements MediaPlayerApi.MediaPlayerStateListener{
    private MediaPlayerApi player;

    private MediaPlayerApi.MediaPlayerStateListener listener;

    /**
     * Any previous player is disconnected first, so the controller holds at most one connection;
     * the listener is stored after the new player connects.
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

    public void volumeDown() {
        if(player != null) player.decreaseVolume();
    }

    /**
     * Reports UNKNOWN when no player is connected.
     */
    public MediaPlayerApi.State getState(){
        return player != null ? player.getState() : MediaPlayerApi.State.UNKNOWN;
    }

    public void volumeUp() {
        if(player != null) player.increaseVolume();
    }

    /**
     * Returns the player's own result, or false with no player.
     */
    public boolean pause(){
        if(player != null) return player.pause();
        return false;
    }
    /**
     * There is no null guard here: with no player the NullPointerException is caught, logged and
     * false is returned.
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
     * Returns false when the player is not an ExtendedPlayerApi or the call throws.
     */
    public boolean selectTrack(int track) {
        try {
            if (player instanceof ExtendedPlayerApi)
                return ((ExtendedPlayerApi) player).selectTrack(track);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only an ExtendedPlayerApi can play a MediaItemInfo; any other player, or an exception, gives
     * false.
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
     * Nulling turns the guarded controls into no-ops until connect is called again.
     */
    public void disconnect(){
        if(player != null){
            player.disconnect();
            player = null;
        }
    }

    public boolean resume(){
        if(player != null) return player.resume();
        return false;
    }

    public void seek(int seekPoint){
        if(player != null) player.seek(seekPoint);
    }

    /**
     * Ignored unless the player is VLC-based.
     */
    public void setTextureView(TextureView view){
        if(player instanceof VlcMediaPlayerApi){
            VlcMediaPlayerApi vlcPlayerApi = (VlcMediaPlayerApi)player;
            vlcPlayerApi.setVideoView(view);
        }
    }
    /**
     * Stops playback but keeps the connection; disconnect ends it.
     */
    public void stop(){
        if(player !=  null)
            player.stop();
    }
    /**
     * Unlike selectTrack, exceptions from the extension calls are not caught here.
     */
    public void startExtension(){
        if(player instanceof ExtendedPlayerApi){
            ((ExtendedPlayerApi)player).startExtension();
        }
    }
    /**
     * A failed upload is logged and not reported to the caller.
     */
    public void uploadSubtitle(InputStream inputStream, String name){
        if(player != null) {
            try {
                player.uploadSubtitle(inputStream, name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopExtension(){
        if(player instanceof ExtendedPlayerApi){
            ((ExtendedPlayerApi)player).stopExtension();
        }
    }
    /**
     * Each state callback is passed unchanged to the listener stored by connect.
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
}
