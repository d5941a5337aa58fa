/*
 * Passes its builder straight to the parent class and adds nothing; all playback commands come
 * from the parent.
 */
package rxapi;

import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

import app.mitenor.MiteNorMediaPlayerApi;

/**
 * The MediaPlayerApi of an Android receiver (AndroidRxInfo), over a session to its address.
 */
public class RxMediaPlayerApi extends MiteNorMediaPlayerApi {
    public RxMediaPlayerApi(MediaPlayerApiBuilder builder) {
        super(builder);
    }
}
