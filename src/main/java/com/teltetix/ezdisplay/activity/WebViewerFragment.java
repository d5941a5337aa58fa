package com.teltetix.ezdisplay.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.plugin.CacheSettings;
import app.plugin.DisplaySettings;
import app.webbridge.JsBridge2;

import com.teltetix.iezvu.function.servicefunc.WebTouchInterface;
import com.teltetix.mitenor.R;

/**
 * A web service's page ("default_url" in its arguments), mirrored to the device while the
 * service's display settings ask for it; the page can talk to the app through the JS bridge.
 */
public class WebViewerFragment extends WifiDisplayFragment {
    private DisplaySettings webUiInterface;
    private SketchFragment.SketchStateListener sketchCallback;
    private WebTouchInterface webTouchInterface;
    private CacheSettings webSettingInterface;

    public WebViewerFragment() {
        setStateChecker(new StateChecker() {
            @Override
            public boolean isAllowed() {
                return webUiInterface == null || webUiInterface.needDisplay() || webUiInterface.defaultDisplay();
            }

            @Override
            public boolean isPaused() {
                return false;
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.web_viewer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        WebView webView = (WebView) v.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        if (webSettingInterface != null && !webSettingInterface.needCache()) {
            webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        }
        webView.setWebViewClient(new WebViewClient());
        JsBridge2.getInstance().attach(getActivity(), webView);
        webView.loadUrl(getArguments().getString("default_url"));
        return v;
    }

    public void setWebUiInterface(DisplaySettings webUiInterface) {
        this.webUiInterface = webUiInterface;
    }

    public void setSketchCallback(SketchFragment.SketchStateListener sketchCallback) {
        this.sketchCallback = sketchCallback;
    }

    public void setWebTouchInterface(WebTouchInterface webTouchInterface) {
        this.webTouchInterface = webTouchInterface;
    }

    public void setWebSettingInterface(CacheSettings webSettingInterface) {
        this.webSettingInterface = webSettingInterface;
    }
}
