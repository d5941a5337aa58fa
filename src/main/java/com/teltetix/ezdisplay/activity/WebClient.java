/*
 * Drives the fragment's web view. Page start and finish callbacks update the URL text, favicon,
 * loading indicator, refresh icon and navigation state, and a finished page also runs any pending
 * action and pending channel refresh. Link navigation is tried in a fixed order: store and mail
 * intents, the fragment's special-URL handler, registered service handlers, the fragment's
 * service-URL handler, then media and svtplay detection. Playable media is probed on a background
 * thread by PageFetchTask. SSL errors proceed only for the current server's trusted host, and a
 * fixed set of request URLs is answered with a small local script.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;

import account.MiteNorUrls;

import device.DeviceManager;

import routing.ServiceRegistry;

import app.util.AppExitHelper;
import app.util.LogUtil;

import webservice.ServiceHandler;
import webservice.ServiceUrlHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.Executors;

class WebClient extends WebViewClient {
    final WebViewerFragment fragment;
    final WebSettings settings;

    WebClient(WebViewerFragment fragment, WebSettings s) {
        this.fragment = fragment;
        this.settings = s;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view,
            String url,
            boolean isReload) {
        // Runs on every history change, reloads included, so back and forward state follows the
        // page.
        fragment.updateNavigationState();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogUtil.logVerbose("WebviewerFragment", "onPageFinished: " + url);
        fragment.loadingIndicator.setVisibility(View.INVISIBLE);
        if (fragment.refreshMenuItem != null) {
            fragment.refreshMenuItem.setEnabled(true);
            fragment.refreshMenuItem.setIcon(R.drawable.ic_refresh_holo_dark);
        }
        // isLoading is cleared before updateNavigationState so the update sees the finished state.
        fragment.isLoading = false; 
        fragment.updateNavigationState();

        // A queued action waits until a page has finished loading.
        if (fragment.pendingAction != null) {
            fragment.runPendingAction();
        }

        // refreshPending is set on every page start and cleared only when a channel refresh
        // actually runs. If shouldRefreshChannel() returns false, the refresh stays pending for
        // the next finished page.
        if (fragment.refreshPending && (fragment.ignoreDevice || fragment.getCurrentDevice() == null)) {
            if (fragment.shouldRefreshChannel()) {
                fragment.refreshChannelInfo();
                fragment.refreshPending = false;
            }
        }

        // SSO info is refreshed after every finished page, whatever the pending flag says.
        fragment.refreshSsoInfo();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtil.logVerbose("WebviewerFragment", "onPageStarted: " + url);
        try {
            new URL(url);
        } catch (Throwable e) {
        }
        fragment.urlText.setText(url);
        fragment.loadingIndicator.setVisibility(View.VISIBLE);
        if (favicon != null) {
            fragment.faviconView.setImageBitmap(favicon);
        } else {
            fragment.faviconView.setImageResource(R.drawable.misc_browser_favicon_fallback);
        }
        if (fragment.refreshMenuItem != null) {
            fragment.refreshMenuItem.setIcon(R.drawable.ic_stop_holo_dark);
        }
        fragment.isLoading = true;
        fragment.updateNavigationState();
        // Set here so the next onPageFinished considers a channel refresh.
        fragment.refreshPending = true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtil.logError("WebviewerFragment", "onReceivedError: code=" + errorCode + ", description=" + description + ", failingUrl =" + failingUrl);

    }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Ignore SSL certificate error only when the host name is in the White list
        Uri currentUri = Uri.parse(error.getUrl());
        // The trusted host comes from the server currently selected in DeviceManager, so changing
        // servers changes which host may proceed.
        Uri trustedUri = Uri.parse(MiteNorUrls.getTrustedUrl(DeviceManager.getInstance().getCurrentServer()));
        
        // Hosts must match exactly; a URL with no host is always cancelled.
        if (currentUri.getHost() != null && currentUri.getHost().equals(trustedUri.getHost())) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        LogUtil.logVerbose("WebviewerFragment", "shouldInterceptRequest:" + url);
        // Requests to these fixed addresses get a stub script instead of a network load. The first
        // address is matched case-insensitively, the rest by case-sensitive prefix.
        if (url.equalsIgnoreCase("http://connect.qq.com/widget/loader/loader.js") ||
            url.startsWith("http://dwtracking.sdo.com/ku6.gif") ||
            url.startsWith("http://m.ku6.com/statics/js/jquery.min.map") ||
            url.startsWith("http://main.gslb.ku6.com/s") ||
            url.startsWith("http://m.ku6.com/api.php?op=follow_favorite")
            ) {
            InputStream is = new ByteArrayInputStream(new String("var WTF;").getBytes());
            return new WebResourceResponse("text/javascript", "UTF-8", is);
        }
        // null lets the WebView load the request normally.
        return null;
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        LogUtil.logVerbose("WebviewerFragment", "shouldOverrideKeyEvent:"+event);
        // Key events are never intercepted and always reach the page.
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.logVerbose("WebviewerFragment", "shouldOverrideUrlLoading:"+url);

        Uri uri = Uri.parse(url);
        Activity activity = (Activity)view.getContext();

        if (uri.getScheme().equals("market") || (url.indexOf("play.google.com/store/apps/details?id=") >= 0) ) { 
            url = "market://details?id=" + url.substring(url.indexOf("id=")+3);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                // When no app handles market:, the same id is opened as a web store page; url now
                // holds the market form, so its "id=" is located again.
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + url.substring(url.indexOf("id=")+3)));
                activity.startActivity(intent);
                return true;
            }
        } else if (uri.getScheme().toLowerCase().startsWith("mailto")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } 

        // Each handler that claims the URL ends the checks, so the order of these steps decides
        // which one wins.
        if (fragment.handleSpecialUrl(url)) {
            return true;
        }

        Boolean shouldOverloadUrl = null;
        // null means no registered handler; otherwise its Boolean is returned as the override
        // result.
        if ((shouldOverloadUrl = handleServiceUrl(url)) != null) return shouldOverloadUrl.booleanValue();

        if (fragment.urlHandler != null && ServiceUrlHelper.isServiceUrl(url)) return fragment.urlHandler.handleUrl(url);


        try {
            URI u = new URI(url);

            // A path with a supported media extension is probed in the background, and the WebView
            // is told not to load it.
            if (u.getPath() != null && MediaPlayerWindow.isSupportedMedia(
                        AppExitHelper.getExtension(u.getPath()), true) ) {
                fetchInBackground(url);
                return true;
            } else if (url.startsWith("svtplay://")) {
                fragment.openExternalApp(url);
                return true;
            } else if (u.getHost() != null && u.getPath() != null && u.getQuery() != null &&
                    u.getHost().endsWith("svtplay.se") && u.getPath().equals("/app/android") && u.getQuery().contains("play=")) {
                URI uri2 = new URI("svtplay", u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getFragment());
                fragment.openExternalApp(uri2.toString());
                return true;
            }

        } catch (URISyntaxException e) {
            // A URL that cannot be parsed falls through to normal loading.
            e.printStackTrace();
        }

        return false;
    }

    private Boolean handleServiceUrl(String url) {
        if (ServiceRegistry.canHandle(url)) {
            ServiceHandler handler = ServiceRegistry.getHandler(url);
            // The listener receives the handler and URL so that, when the service completes, it
            // can refresh state and call the page back.
            return handler.handle(new ServiceTypeCallback(WebClient.this, handler, url));
        }

        return null;
    }

    private void fetchInBackground(String url) {
        // Each call creates a new single-thread pool to run one PageFetchTask.
        Executors.newFixedThreadPool(1).submit(new PageFetchTask(WebClient.this, url));
    }
}
