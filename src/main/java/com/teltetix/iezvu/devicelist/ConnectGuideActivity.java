/*
 * Shows a full-screen WebView that loads the connection guide URL built for this context.
 */
package com.teltetix.iezvu.devicelist;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import account.MiteNorUrls;

/**
 * How to connect a device: the maker's help page.
 */
public class ConnectGuideActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links that the page opens stay inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(MiteNorUrls.getAdbUrl(this));
    }
}
