package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the receiver window's advert loader (an ad service, not rebuilt): it loads no
 * advert, so every kind is off, and says that the load failed.
 */
public class AdsLoader {

    public interface AdsLoadCallback {
        void onFailure();

        void onSuccess(String result);
    }

    private AdsLoadCallback callback;

    public AdsLoader(Context context, String preferenceName, String imageKey, String url) {
    }

    public void setCallback(AdsLoadCallback callback) {
        this.callback = callback;
    }

    /**
     * The answer comes later on the main thread, as a load's would.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public boolean isNormalAdDisabled() {
        return true;
    }

    public boolean isFullscreenAdDisabled() {
        return true;
    }

    public boolean isAllAdDisabled() {
        return true;
    }
}
