package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Ad Manager banner view (an ad service, not rebuilt): a view that shows
 * no ad.
 */
public class AdManagerAdView extends View {
    public AdManagerAdView(Context context) {
        super(context);
    }

    /**
     * Empty, unlike the Ads SDK's destroy, which frees the ad.
     */
    public void destroy() {
    }
}
