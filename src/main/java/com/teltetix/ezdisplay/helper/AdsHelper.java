/*
 * Bridges ad requests from a WebView page to ad presenters and reports ad status back to the page
 * as JavaScript. showAd and loadAd bind the WebView and build a presenter chosen by the ad's type
 * and source, then ask it to load or show; reportStatus serializes the ad data and calls a page
 * function in the bound WebView.
 */
package com.teltetix.ezdisplay.helper;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import app.ads.AdManagerInterstitialPresenter;
import app.ads.AdPresenter;
import app.ads.InterstitialAdPresenter;
import app.ads.NativeAdData;
import app.ads.RewardedAdManager;
import app.ads.RewardedAdPresenter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.gson.Gson;

public class AdsHelper {
    private static final String TAG = "AdsHelper";
    private Context context;
    private WebView webView;
    private AdPresenter adController;

    public AdsHelper(Context context) {
        this.context = context;
    }

    /**
     * Type interstitial or reward paired with source admob or dfp picks one of four presenters,
     * each given this helper; any other pair gives null.
     */
    private AdPresenter createAdController(
            final Context context, NativeAdData nativeAdData) {

        switch(nativeAdData.getType()) {
            case "interstitial":
                if (nativeAdData.getSource().equals("admob")) {
                    return new InterstitialAdPresenter(context, nativeAdData, this);
                } else if (nativeAdData.getSource().equals("dfp")) {
                    return new AdManagerInterstitialPresenter(context, nativeAdData, this);
                } else {
                    return null;
                }

            case "reward":
                if (nativeAdData.getSource().equals("admob")) {
                    return new RewardedAdPresenter(context, nativeAdData, this);
                } else if (nativeAdData.getSource().equals("dfp")) {
                    return new RewardedAdManager(context, nativeAdData, this);
                } else {
                    return null;
                }

            default:
                return null;
        }
    }

    private void bindAd(NativeAdData data, WebView webView) {
        this.webView = webView;
        // Replaces any previous controller; the WebView is kept for later status scripts.
        adController = createAdController(context, data);
    }

    public static void showAdView(View view) {
        // The view must be an AdView or the cast throws; it is made visible and loaded with a
        // default request.
        AdView adView = (AdView) view;
        adView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d(TAG, error.toString());
            }
        });
    }

    public void evaluateScript(String script) {
        // Scripts are dropped until a WebView has been bound by showAd or loadAd.
        if(webView == null) return;
        webView.evaluateJavascript(script, null);
    }

    public void showAd(NativeAdData data, WebView webView) {
        bindAd(data, webView);
        adController.loadAd();
    }

    public void reportStatus(NativeAdData data, String status) {
        Gson gson = new Gson();
        data.setStatus(status);
        String json = gson.toJson(data);
        // The JSON is inserted directly as the argument, so the page function receives an object
        // rather than a string.
        String script = "aiurService.reportNativeADStatus(" + json + ")";
        evaluateScript(script);
    }

    public void loadAd(NativeAdData data, WebView webView) {
        String skip = data.getSkipLoading();
        boolean skipLoading = (skip != null && skip.equals("true"));
        // With skipLoading true the controller from an earlier bind is reused, so showAd must
        // already have run for this ad.
        if(!skipLoading) bindAd(data, webView);
        adController.showAd(skipLoading);
    }
}
