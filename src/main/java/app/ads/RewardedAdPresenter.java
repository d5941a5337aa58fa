/*
 * Loads and shows a rewarded ad for the ad unit id from NativeAdData, sending each load, reward
 * and full-screen event to AdsHelper.reportStatus as the callback's name. Both steps run through a
 * main-looper Handler, so SDK calls happen on the UI thread. A preloaded ad is kept in rewardedAd
 * for showAd(true). showAd(false) raises showPending and loads again, and the load callback shows
 * the new ad and clears the flag. The earned RewardItem is not forwarded; only the event name is.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAdPresenter implements AdPresenter {
    /**
     * Newest loaded ad; null before the first successful load, in which case showLoadedAd silently
     * does nothing.
     */
    private RewardedAd rewardedAd;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised by showAd(false) only; a load failure leaves it raised, so the next successful loadAd
     * also shows the ad.
     */
    private boolean showPending = false;
    private NativeAdData listener;
    private AdsHelper adsHelper;
    private final Activity activity;

    public RewardedAdPresenter(Context context, NativeAdData listener, AdsHelper adsHelper) {
        this.listener = listener;
        this.adsHelper = adsHelper;
        // The cast requires an Activity; other Context types throw ClassCastException.
        this.activity = (Activity)context;
    }

    private void requestLoad() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                // Each call starts a separate load with a default request; whichever load
                // completes last is the ad that showAd(true) will show.
                RewardedAd.load(activity, listener.getAdID(), adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        RewardedAdPresenter.this.rewardedAd = rewardedAd;
                        adsHelper.reportStatus(listener, "onAdLoaded");
                        // showPending is cleared once the pending show is carried out, so later
                        // preloads do not show the ad.
                        if (showPending) {
                            showPending = false;
                            showLoadedAd();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // A failed load keeps the earlier ad, if any, so it can still be shown.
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
                if (rewardedAd != null) {
                    // Only the event name is reported; the reward's type and amount from
                    // RewardItem are not used.
                    rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(RewardItem rewardItem) {
                            adsHelper.reportStatus(listener, "onUserEarnedReward");
                        }
                    });
                    // Each full-screen callback reports its own method name, for example
                    // onAdFailedToShowFullScreenContent when the ad cannot be displayed.
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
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
        // Example: showAd(true) with nothing loaded does nothing; showAd(false) loads and then
        // shows from onAdLoaded.
        if (autoLoad) {
            showLoadedAd();
        } else {
            showPending = true;
            requestLoad();
        }
    }
}
