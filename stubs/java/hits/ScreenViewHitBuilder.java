package hits;

import android.util.Log;

/**
 * Stand-in for the analytics library's screen view hit: send() writes it to the log.
 */
public class ScreenViewHitBuilder {
    private String screenName;

    public ScreenViewHitBuilder setScreenName(String screenName) {
        this.screenName = screenName;
        return this;
    }

    public void send() {
        Log.i("Analytics", "screen view " + screenName);
    }
}
