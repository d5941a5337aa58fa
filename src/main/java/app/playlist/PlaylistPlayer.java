/*
 * Plays a queue of local video paths on the device player obtained from DeviceManager. It relays
 * that player's state events to one state listener and item events to one playlist listener.
 * setPlaylist builds the queue and sets the index to 0, after which next, previous and setIndex
 * move the index. When the device supports playlists, the JSON passed to openUrl is loaded as a
 * whole and navigation is forwarded to the device; otherwise each item is played by URL and a
 * remote stop advances to the next one. A subtitle path, if set, is attached only to the item at
 * index 0.
 */
package app.playlist;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import mediainfo.MediaItemInfo;

import app.mediaitem.CaptionItem;
import playlistitem.PlaylistItem;

import com.teltetix.androidkit.mitenor.ConnectionManager;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.google.gson.Gson;

import app.media.MediaFileUtils;

import app.util.AppExitHelper;

import app.playlist2.PlaylistCallback;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;


import device.DeviceManager;

/**
 * Player responsibilities:
 * 1. Provide Queue from Source
 * 2. Manage playlist
 * 3. Sync state to connected device
 */
public class PlaylistPlayer implements app.playlist2.PlaylistPlayer, MediaPlayerApi.MediaPlayerStateListener, PlaylistCallback {

    /**
     * Receives every player state callback after this class has handled it; release clears it.
     */
    private MediaPlayerApi.MediaPlayerStateListener stateListener;
    private PlaylistCallback playlistListener;
    /**
     * Raw list of VideoMediaItem built by setPlaylist; it is null until then and is the same
     * object that getQueue returns.
     */
    private ArrayList playlist;
    /**
     * Stays -1 until setPlaylist resets it to 0.
     */
    private int currentIndex = -1;
    private String currentUrl;
    /**
     * -1 means unknown; it is set when the player reports a duration and reset on any failure.
     */
    private long duration = -1;
    private boolean initialized = false;
    private String subtitleUrl;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by openUrl, and setIndex writes to it in device-playlist mode, so openUrl must run
     * first in that mode.
     */
    private MediaItemInfo playlistInfo;
    private Context context;
    public PlaylistPlayer(Context context, DeviceInfo deviceInfo, ConnectionManager connectionManager) {
        this.context = context;
        DeviceManager.getInstance().getPlayer().addStateListener(this);
    }

    private boolean hasNext() {
        // With 3 items, index 1 gives 2 < 3 and so true, while index 2 gives false.
        return playlist != null && currentIndex + 1 < playlist.size();
    }

    public void playCurrent() {
        // Needs a non-null playlist and an index inside it; the listener hears of the selection
        // before playback starts.
        MediaItem mediaItem = (MediaItem) playlist.get(currentIndex);
        currentUrl = mediaItem.getSrc();
        onItemSelected(mediaItem, currentIndex);
        playUrl(currentUrl);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onItemsChanged() {
        if (playlistListener != null) {
            playlistListener.onItemsChanged();
        }
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public int getIndex() {
        return currentIndex;
    }

    @Override
    public void increaseVolume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().increaseVolume();
        }
    }

    @Override
    public void setIndex(int index) {
        currentIndex = index;
        // In device-playlist mode the start index is written into playlistInfo and the device
        // jumps to the index itself; otherwise the item is played by its own URL.
        if (DeviceManager.getInstance().supportsPlaylist()) {
            playlistInfo.setStart_index(currentIndex);
            onItemSelected((MediaItem) playlist.get(currentIndex), currentIndex);
            DeviceManager.getInstance().getPlayer().playIndex(index);
        } else {
            playCurrent();
        }
    }

    @Override
    public MediaPlayerApi.State getState() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            return DeviceManager.getInstance().getPlayer().getState();
        }
        return MediaPlayerApi.State.UNKNOWN;
    }


    /**
     *
     * @param url playlist JSON
     */
    @Override
    public void openUrl(String url) {
        playlistInfo = new Gson().fromJson(url, MediaItemInfo.class);
        // subtitleUrl must have been set beforehand, since isEmpty is called on it directly. The
        // caption goes only on the first item.
        if ((!subtitleUrl.isEmpty() && currentIndex == 0)) {
            PlaylistItem currentItem = (PlaylistItem) playlistInfo.getPlaylist().get(currentIndex);
            List<CaptionItem> captions = new ArrayList<>();
            try{
                // The caption is made by writing a JSON object that holds only "url" and reading
                // it back with Gson, so every other CaptionItem field stays unset.
                JSONObject args = new JSONObject();
                args.put("url", subtitleUrl);
                CaptionItem captionItem = new Gson().fromJson(args.toString(), CaptionItem.class);
                captions.add(captionItem);
            }catch (JSONException e) {
                e.printStackTrace();
            }
            currentItem.setCaptions(captions);
        }
        // Hooks this object in so that playlist callbacks come back here and are passed on to
        // playlistListener.
        playlistInfo.setMediaPlayListListener(this);
        DeviceManager.getInstance().getPlayer().loadPlaylist(context, playlistInfo);

    }

    private void playUrl(String url) {
        Uri uri;
        try {
            // A string that cannot be parsed falls back to a file URI for the path; if that also
            // fails, nothing is played.
            uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                uri.buildUpon().scheme("file").build();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                uri = Uri.fromFile(new File(url));
            }catch (Exception e2) {
                e2.printStackTrace();
                return;
            }

        }
        try {
            // Any playback that is not already stopped or unknown is stopped before the new URL
            // starts.
            if (getState() != MediaPlayerApi.State.STOPPED && getState() != MediaPlayerApi.State.UNKNOWN)
            {
                stop();
            }
            File file = null;

            // A subtitle file is used only when all of these hold: the extension is a video one,
            // compared in lower case so that "clip.MP4" counts; the subtitle path is non-empty;
            // and the item is first in the queue.
            if(MediaFileUtils.isVideoFile(AppExitHelper.getExtension(url).toLowerCase()) && canUseSubtitle() && !subtitleUrl.isEmpty() && currentIndex == 0) {
                file = new File(subtitleUrl);
            }

            Handler handler = new Handler(Looper.getMainLooper());

            // With a subtitle, the upload must happen before play, so both go through
            // playLocalFile; otherwise play is posted to the main thread.
            if (file != null && currentIndex <= 0) {
                playLocalFile(file);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceManager.getInstance().getPlayer().play( context,currentUrl, "", 0L, "");
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean canUseSubtitle() {
        return true;
    }


    private void playLocalFile(final File file) {
        if(file!= null) {
            // The upload runs on the thread pool, and onPostExecute then starts playback on the
            // main thread even if the upload threw.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Keeps the dot, so "movie.srt" gives ".srt"; a name without a dot makes
                        // substring(-1) throw, which the catch below logs.
                        String fileExt = file.getName().substring(file.getName().lastIndexOf('.'));
                        DeviceManager.getInstance().getPlayer().uploadSubtitle(new FileInputStream(file), fileExt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    try {
                        DeviceManager.getInstance().getPlayer().play(context, currentUrl, "", 0L, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerAPI, int errorCode, String message) {

        duration = -1;
        // Codes 3, 4 and 6 stop the player before the failure is passed on; other codes are only
        // passed on.
        switch (errorCode) {
            case 3:
                mediaPlayerAPI.stop();
                break;
            case 4:
                mediaPlayerAPI.stop();
                break;
            case 6:
                mediaPlayerAPI.stop();
                break;

        }
        if (stateListener != null) {
            stateListener.mediaPlayerDidFailed(mediaPlayerAPI, errorCode, message);
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayerAPI) {
        if (stateListener != null) {
            stateListener.mediaPlayerDidStart(mediaPlayerAPI);
        }
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayerAPI, MediaPlayerApi.Cause cause) {

        switch (cause) {
            case REMOTE:
                // Only in single-item mode does a remote stop drive the queue: it plays the next
                // item or, at the end, lets DeviceManager handle the stop. In device-playlist mode
                // the device advances by itself.
                if (!DeviceManager.getInstance().supportsPlaylist())
                {
                    if (hasNext()) {
                        next();
                    } else {
                        DeviceManager.getInstance().handleRemoteStop(context);
                    }
                }
                break;
            default:
                break;
        }

        if (stateListener != null) {
            stateListener.mediaPlayerDidStop(mediaPlayerAPI, cause);
        }

    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerAPI, long duration) {
        // Kept so that getDuration can answer without asking the player.
        this.duration = duration;
        if (stateListener != null) {
            stateListener.mediaPlayerDurationIsReady(mediaPlayerAPI, duration);
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerAPI, long time) {

        if (stateListener != null) {
            stateListener.mediaPlayerTimeDidChange(mediaPlayerAPI, time);
        }
    }

    @Override
    public void setPlaybackListener(ItemList list) {

    }

    @Override
    public void setMediaItemListener(PlaylistCallback listener) {
        playlistListener = listener;
    }

    @Override
    public void next() {
        if (hasNext()) {
            // The index moves before the device is told, so getIndex already reports the new item;
            // in single-item mode setIndex then plays it.
            currentIndex++;
            if(DeviceManager.getInstance().supportsPlaylist()){
                DeviceManager.getInstance().getPlayer().next();
            } else {
                setIndex(currentIndex);
            }
        }
    }
    

    @Override
    public void onPlaybackEnd() {

    }

    @Override
    public void onSourceChanged(MediaItemInfo item) {

    }

    @Override
    public void onItemSelected(MediaItem item, int index) {
        if (playlistListener != null) {
            playlistListener.onItemSelected(item, index);
        }
    }

    public void setSubtitleUrl(String subtitleUrl){
        this.subtitleUrl = subtitleUrl;
    }
    @Override
    public boolean pause() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            return DeviceManager.getInstance().getPlayer().pause();
        }
        return false;
    }

    @Override
    public void previous() {
        // Mirrors next: at index 0 there is no previous item, so nothing happens.
        if (playlist != null && currentIndex - 1 >= 0) {
            currentIndex--;
            if ( DeviceManager.getInstance().supportsPlaylist() ) {
                DeviceManager.getInstance().getPlayer().previous();
            } else {
                setIndex(currentIndex);
            }
        }
    }

    public void setPlaylist(ArrayList list) {
        // The old list is emptied, not just replaced, so anyone still holding it from getQueue
        // sees it cleared.
        if (playlist != null) {
            playlist.clear();
        }

        playlist = new ArrayList();

        for (int i = 0 ; i < list.size() ; i++)
        {
            String url = (String)list.get(i);
            File file = new File(url);

            VideoMediaItem videoMediaItem =
                    new VideoMediaItem(url, "", file.getName(),"", Uri.fromFile(file).toString(), "", "");
            playlist.add(videoMediaItem);
        }


        currentIndex = 0;
    }

    @Override
    public void release() {
        // Unregisters from the device player and drops both listeners, so no further events are
        // relayed.
        DeviceManager.getInstance().getPlayer().removeStateListener( this);
        playlistListener = null;
        stateListener = null;
    }

    @Override
    public void decreaseVolume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().decreaseVolume();
        }
    }

    @Override
    public boolean resume() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            return DeviceManager.getInstance().getPlayer().resume();
        }
        return false;
    }

    @Override
    public void seek(int position) {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().seek(position);
        }
    }

    @Override
    public void stop() {
        if (DeviceManager.getInstance().getPlayer() != null) {
            DeviceManager.getInstance().getPlayer().stop();
        }
    }

    @Override
    public ArrayList getQueue() {
        // Returns the live list, so changes made by the caller change the queue.
        return this.playlist;
    }

}
