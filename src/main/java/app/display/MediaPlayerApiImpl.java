/*
 * Exposes media playback control by delegating each call to the Session obtained from ApiBase at
 * call time. The only state held is the state listener read from the builder, which is handed to
 * each session passed to bindSession. Return values come straight from the session's methods, so
 * success reporting follows that session.
 */
package app.display;

import android.content.Context;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import java.io.InputStream;

public class MediaPlayerApiImpl extends ApiBase implements MediaPlayerApi {
    private MediaPlayerStateListener stateListener;

    public MediaPlayerApiImpl(MediaPlayerApiBuilder builder) {
        super(builder);
        stateListener = builder.getMediaPlayerStateListener();
    }

    /**
     * Attaches the builder's listener so this session's playback state changes reach it; a null
     * listener from the builder is passed on unchanged.
     */
    @Override
    protected void bindSession(Session session) {
        session.setMediaPlayerStateListener(stateListener);
    }

    @Override
    public boolean decreaseVolume() {
        return getSession().decreaseVolume();
    }

    @Override
    public State getState() {
        return getSession().getState();
    }

    @Override
    public boolean increaseVolume() {
        return getSession().increaseVolume();
    }

    @Override
    public boolean pause() {
        return getSession().pause();
    }

    @Override
    public boolean play(Context context, String url, String title, Long startPosition, String mimeType) {
        return getSession().play(context, url, title, startPosition, mimeType);
    }

    @Override
    public boolean resume() {
        return getSession().resume();
    }

    @Override
    public boolean seek(int time) {
        return getSession().seek(time);
    }

    @Override
    public boolean stop() {
        return getSession().stop();
    }

    @Override
    public void uploadSubtitle(InputStream inputStream, String fileName) {
        getSession().uploadSubtitle(inputStream, fileName);
    }
}
