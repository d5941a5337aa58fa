/*
 * Web view screen with JavaScript and DOM storage turned on; its client hands custom-scheme links
 * to the event handler and lets every other URL load in place. Back walks the page history before
 * it leaves the activity.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetix.iezvu.url.event.ezchannel.EZChannelEvent;
import com.teltetix.mitenor.R;

import account.MiteNorUrls;

/**
 * The channel: the channel server's page, or the link that a push message carries. The page's
 * "ezchannel://" links (login, add, logout) are the app's to handle.
 */
public class EZChannelActivity extends Activity {
    /**
     * Extra read once in onCreate; a missing or empty value falls back to the channel page under
     * the channel base URL.
     */
    public static final String LINK_KEY = "ezchannel.notify.intent.data.key";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_webview);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("ezchannel://")) {
                    // The handler's result goes back to the web view: true stops the load, because
                    // the app has handled the link.
                    return new EZChannelEvent(url).handle(EZChannelActivity.this);
                }
                return false;
            }
        });
        String link = getIntent().getStringExtra(LINK_KEY);
        webView.loadUrl(link != null && !link.isEmpty() ? link : MiteNorUrls.getChannelUrl(this) + "/ez/channel");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
