/*
 * Loads and shows a standard interstitial ad for the ad unit id from NativeAdData, and forwards
 * each SDK event to AdsHelper.reportStatus as a status string. requestLoad and showLoadedAd post
 * their work to the main looper, so the SDK runs on the UI thread. A loaded ad is kept in a field
 * that showAd(true) shows directly. showAd(false) instead marks showPending and reloads, and the
 * load callback then shows the new ad.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.ezdisplay.helper.AdsHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdPresenter implements AdPresenter {
    /**
     * Null until a load succeeds; a null value makes showLoadedAd a silent no-op.
     */
    private InterstitialAd interstitialAd;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised only by showAd(false); a failed load leaves it raised, so a later successful loadAd
     * will show the ad.
     */
    private boolean showPending = false;

    private NativeAdData listener;
    private AdsHelper adsHelper;
    private final Activity activity;
    public InterstitialAdPresenter(Context context, NativeAdData listener, AdsHelper adsHelper) {
       this.listener = listener;
       this.adsHelper = adsHelper;
       // The cast throws ClassCastException for a Context that is not an Activity.
       this.activity = (Activity)context;
    }

    private void requestLoad() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Every call issues a separate load; the last load to succeed replaces the held
                // ad.
                InterstitialAd.load(activity, listener.getAdID(), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        InterstitialAdPresenter.this.interstitialAd = interstitialAd;
                        adsHelper.reportStatus(listener, "onAdLoaded");
                        // After one showAd(false), only the next successful load shows the ad.
                        if (showPending) {
                            showPending = false;
                            showLoadedAd();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // A failure leaves any earlier ad in place for showAd(true).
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
                if (interstitialAd != null) {
                    interstitialAd.show(activity);
                    // The listener is attached right after show inside the same posted task; each
                    // callback reports its own method name.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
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
        // Example: showAd(true) before any load succeeds shows nothing; showAd(false) loads and
        // then shows once onAdLoaded fires.
        if (autoLoad) {
            showLoadedAd();
        } else {
            showPending = true;
            requestLoad();
        }
    }
}
