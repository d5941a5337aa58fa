/*
 * Loads and shows an Ad Manager interstitial for the ad unit id that the NativeAdData supplies.
 * Every load and full-screen event is reported to AdsHelper.reportStatus, using the name of the
 * callback that fired. Load and show are both posted to a Handler on the main looper, so the SDK
 * calls run on the UI thread whichever thread calls loadAd or showAd. loadAd only preloads and
 * keeps the ad. showAd(true) shows the ad already held, while showAd(false) sets showPending and
 * starts a new load that shows the ad when it arrives.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.ezdisplay.helper.AdsHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

public class AdManagerInterstitialPresenter implements AdPresenter {
    /**
     * Latest loaded ad, null until the first onAdLoaded; while it is null, showLoadedAd does
     * nothing and reports nothing.
     */
    private AdManagerInterstitialAd adManagerInterstitialAd;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by showAd(false) and cleared in onAdLoaded; a failed load leaves it set, so the next
     * successful load, even one started by loadAd, shows the ad.
     */
    private boolean showPending = false;

    private NativeAdData listener;
    private AdsHelper adsHelper;
    private final Activity activity;
    public AdManagerInterstitialPresenter(Context context, NativeAdData listener, AdsHelper adsHelper) {
       this.listener = listener;
       this.adsHelper = adsHelper;
       // The context must be an Activity because show takes one; any other Context makes this cast
       // throw ClassCastException.
       this.activity = (Activity)context;
    }

    private void requestLoad() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
                // Each call starts a separate load with a request that has no extra parameters;
                // when two loads overlap, the one that finishes last becomes the held ad.
                AdManagerInterstitialAd.load(activity, listener.getAdID(), adRequest, new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        AdManagerInterstitialPresenter.this.adManagerInterstitialAd = interstitialAd;
                        adsHelper.reportStatus(listener, "onAdLoaded");
                        // showPending is cleared once the pending show is made, so a later
                        // preload does not show the ad.
                        if (showPending) {
                            showPending = false;
                            showLoadedAd();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // The held ad is kept on failure, so an ad from an earlier load can still
                        // be shown with showAd(true).
                        adsHelper.reportStatus(listener, "onAdFailedToLoad");
                    }
                });
            }
        });
    }

    private void showLoadedAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adManagerInterstitialAd != null) {

                    adManagerInterstitialAd.show(activity);
                    // Each status string is the callback's own method name, for example
                    // onAdDismissedFullScreenContent after the user closes the ad.
                    adManagerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            adsHelper.reportStatus(listener, "onAdClicked");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            adsHelper.reportStatus(listener, "onAdDismissedFullScreenContent");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            adsHelper.reportStatus(listener, "onAdFailedToShowFullScreenContent");
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                            adsHelper.reportStatus(listener, "onAdImpression");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                            adsHelper.reportStatus(listener, "onAdShowedFullScreenContent");
                        }
                    });
                }
            }
        });
    }


    @Override
    public void loadAd() {
        requestLoad();

    }

    @Override
    public void showAd(boolean autoLoad) {
        if (autoLoad) {
            showLoadedAd();
        } else {
            showPending = true;
            requestLoad();
        }
    }
}
