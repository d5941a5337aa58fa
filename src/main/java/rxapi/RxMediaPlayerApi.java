package rxapi;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;

/**
 * The MediaPlayerApi of an Android receiver (AndroidRxInfo).
 */
public class RxMediaPlayerApi extends MediaPlayerApi {
    public RxMediaPlayerApi(MediaPlayerApiBuilder builder) {
    }
}
