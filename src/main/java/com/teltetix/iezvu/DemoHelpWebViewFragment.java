/*
 * Hosts a help page in a WebView with JavaScript, DOM storage and zoom enabled, hides the action
 * bar, and offers an exit button that finishes the activity. The start URL comes from the
 * "default_url" argument or a string resource. Page history survives in two ways:
 * onSaveInstanceState writes it to the framework's bundle, and onDestroyView copies it into a
 * Bundle kept on the fragment. setupWebView restores from whichever is present, so a view
 * recreated on the same fragment instance returns to the previous page. Back presses pass through
 * BackPressHandler into the WebView's own history.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class DemoHelpWebViewFragment extends Fragment implements BackPressHandler {

    private WebView webView;
    private View progressView;
    private AnimationDrawable progressAnimation;
    /**
     * Filled by onDestroyView and read by setupWebView; empty until the view has been destroyed
     * once.
     */
    private Bundle savedState = new Bundle();
    private Handler mainHandler = null;

    private String getDefaultUrl() {
        String defaultUrl = getArguments().getString("default_url", getString(R.string.default_web_page));
        return defaultUrl;
    }

    /**
     * Returns true only when the WebView consumed the back press by going back a page, which
     * leaves the host free to handle it otherwise.
     */
    private boolean goBackIfPossible() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private void setupWebView(View webLayout, Bundle savedInstanceState) {
        webView = (WebView) webLayout.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Framework-saved state takes priority, then the fragment's own bundle; the default URL is
        // loaded only when neither holds anything.
        if (null != savedInstanceState) {
            webView.restoreState(savedInstanceState);
        } else if (savedState.size() == 0) {
            String url = getDefaultUrl();
            webView.loadUrl(url);
        } else {
            webView.restoreState(savedState);
        }
    }

    @Override
    public boolean onBackPressed() {
        return goBackIfPossible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View webLayout = inflater.inflate(R.layout.demo_help_fragment, container, false);
        progressAnimation = (AnimationDrawable) webLayout.findViewById(R.id.progressImage).getBackground();
        progressView = webLayout.findViewById(R.id.progress_view);
        getActivity().getActionBar().hide();
        LinearLayout btnExit = (LinearLayout) webLayout.findViewById(R.id.linearlayout_exit_to_main);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        setupWebView(webLayout, savedInstanceState);
        return webLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // The history must be saved before the page is blanked below, or the stored state
            // would point at the empty page.
            webView.saveState(savedState);
            webView.freeMemory();
            webView.stopLoading();
            webView.loadData("", "text/html", "utf-8");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && webView != null) {
            // Stores the current URL next to the WebView's history, which onCreateView later gives
            // back to setupWebView as savedInstanceState.
            outState.putString("lastVisitedUrl", webView.getUrl());
            webView.saveState(outState);
        }
    }
}
