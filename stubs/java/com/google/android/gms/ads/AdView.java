package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view (an ad service, not rebuilt): a view that shows
 * no ad.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Empty, unlike the Ads SDK's destroy, which frees the ad.
     */
    public void destroy() {
    }
}
