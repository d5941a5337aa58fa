/*
 * Builds its web view in onCreateView: JavaScript on, the cache as the cache settings ask, a
 * WebClient given this fragment and the view's settings, and the JS bridge attached before the
 * first page loads. The package-visible fields and methods are open to the helpers handed this
 * fragment. The display settings decide through the state checker whether the page is mirrored,
 * and they are read each time the checker asks. The cache setter must run before onCreateView for
 * the cache setting to count.
 */
package com.teltetix.ezdisplay.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.plugin.CacheSettings;
import app.plugin.DisplaySettings;
import app.scheme.MitenorLinkHandler;
import app.util2.AppUtils;
import app.webbridge.JsBridge2;
import account.SessionStore;
import device.DeviceManager;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.function.servicefunc.WebTouchInterface;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;
import com.teltetix.mitenor.R;

/**
 * A web service's page ("default_url" in its arguments), mirrored to the device while the
 * service's display settings ask for it; the page can talk to the app through the JS bridge
 * ("getAppInfo" answers the app's and the device's details). Its bar shows the page's address and
 * icon while it loads, and goes back and forward. WebClient follows the page's links: media goes
 * to the device's player, the app's own links (mitenor://, and the pages' service requests) to the
 * app.
 */
public class WebViewerFragment extends WifiDisplayFragment {
    /**
     * Takes the service links that the app's registry doesn't know.
     */
    public interface ServiceUrlHandler {
        boolean handleUrl(String url);
    }

    private DisplaySettings webUiInterface;
    private SketchFragment.SketchStateListener sketchCallback;
    private WebTouchInterface webTouchInterface;
    private CacheSettings webSettingInterface;
    WebView webView;
    TextView urlText;
    ImageView faviconView;
    View loadingIndicator;
    MenuItem refreshMenuItem;
    boolean isLoading;
    boolean refreshPending;
    boolean ignoreDevice;
    Runnable pendingAction;
    ServiceUrlHandler urlHandler;
    DeviceInfo deviceInfo;
    private View backButton;
    private View forwardButton;

    public WebViewerFragment() {
        // Mirroring is allowed when no display settings were given, or when they ask for display
        // either way; it is never reported as paused.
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
        // The device is read once, when the view is built.
        deviceInfo = getDeviceInfo();
        webView = (WebView) v.findViewById(R.id.web_view);
        urlText = (TextView) v.findViewById(R.id.web_url);
        faviconView = (ImageView) v.findViewById(R.id.web_favicon);
        loadingIndicator = v.findViewById(R.id.web_loading);
        backButton = v.findViewById(R.id.web_back);
        forwardButton = v.findViewById(R.id.web_forward);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });
        // The page's scripts, the JS bridge's among them, need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // Without cache settings, or when they allow the cache, the WebView's own cache mode
        // stays.
        if (webSettingInterface != null && !webSettingInterface.needCache()) {
            webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        }
        webView.setWebViewClient(new WebClient(this, webView.getSettings()));
        // The bridge and its getAppInfo handler are set up before loadUrl, so the page's first
        // scripts can already call it.
        JsBridge2.getInstance().attach(getActivity(), webView);
        JsBridge2.getInstance().registerHandler("getAppInfo", new DeviceInfoCallback(this));
        // The first page comes only from the arguments' default_url.
        webView.loadUrl(getArguments().getString("default_url"));
        // Right after loadUrl the history is still empty, so both buttons start disabled.
        updateNavigationState();
        return v;
    }

    void updateNavigationState() {
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
    }

    /**
     * The action is cleared before it runs, so an action that queues a new one keeps it. A null
     * action fails here, so callers set pendingAction first.
     */
    void runPendingAction() {
        Runnable action = pendingAction;
        pendingAction = null;
        action.run();
    }

    /**
     * The device that the page is about; none while the phone shows the demo device.
     */
    DeviceInfo getCurrentDevice() {
        DeviceInfo current = DeviceManager.getInstance().getDeviceInfo();
        return current instanceof DemoDeviceInfo ? null : current;
    }

    /**
     * Whether the page is told the channel's sign-in: while the user is signed in to it.
     */
    boolean shouldRefreshChannel() {
        return !EZChannelLogin.getToken(getActivity()).isEmpty();
    }

    /**
     * The page's cookies carry what the app knows of the user: the channel's token.
     */
    void refreshChannelInfo() {
        setPageCookie("ezchannel_token", EZChannelLogin.getToken(getActivity()));
    }

    /**
     * The maker's account (single sign-on): its token.
     */
    void refreshSsoInfo() {
        setPageCookie("ugc_token", SessionStore.getUgcToken(getActivity()));
    }

    /**
     * The app: its version and language.
     */
    void refreshAppInfo() {
        setPageCookie("app_version", AppUtils.getAppVersion(getActivity()));
        setPageCookie("app_language", AppUtils.getLocaleTag());
    }

    private void setPageCookie(String name, String value) {
        // Before any page has loaded the view has no URL, and the cookie is skipped rather than
        // set for nothing.
        if (webView.getUrl() != null) {
            // The value is URI-encoded so it can't break the cookie: "a b;c" is stored as
            // "a%20b%3Bc".
            CookieManager.getInstance().setCookie(webView.getUrl(), name + "=" + Uri.encode(value));
        }
    }

    /**
     * The app's own links (mitenor://back, mitenor://download).
     */
    boolean handleSpecialUrl(String url) {
        // Links the handler doesn't recognize return false without building a handler, leaving
        // them to the caller.
        return MitenorLinkHandler.canHandle(url) && new MitenorLinkHandler(url).handle(getActivity());
    }

    void openExternalApp(String url) {
        try {
            // Hands the link to whichever app on the phone opens it; when there is none, a toast
            // tells the user instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(getActivity(), R.string.not_support_text, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * What the device plays now stops, before the page's media takes its place.
     */
    void stopPlayback() {
        DeviceManager.getInstance().getPlayer().stop();
    }

    /**
     * The player that the page's media plays in acts on this screen.
     */
    void showPlayerView() {
        DeviceManager.getInstance().setActivity(getActivity());
    }

    /**
     * Plays a media link of the page on the device, in the media player window.
     */
    void playMedia(String url, String title, String webUrl, String sid, String thumbnail, String subtitlePath) {
        // The page's details go in a nested bundle under their own key; the outer bundle holds the
        // playback request.
        Bundle item = new Bundle();
        item.putString("com.teltetix.MediaPlayerWindow.title", title);
        item.putString("com.teltetix.remote.webUrl", webUrl);
        item.putString("com.teltetix.MediaPlayerWindow.sid", sid);
        item.putString("com.teltetix.MediaPlayerWindow.thumbnail", thumbnail);
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", item);
        bundle.putLong("total_duration", -1);
        bundle.putLong("current_time", 0);
        bundle.putString("media_url", url);
        bundle.putBoolean("autoplay", true);
        bundle.putString("subtitle_path", subtitlePath);
        // The device is read from DeviceManager now, not from the deviceInfo field taken when the
        // view was built.
        bundle.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", DeviceManager.getInstance().getDeviceInfo());
        DeviceManager.getInstance().startMediaPlayer(getActivity(), bundle, 3);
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

    /**
     * Read only in onCreateView, so it has to be set before the view is built.
     */
    public void setWebSettingInterface(CacheSettings webSettingInterface) {
        this.webSettingInterface = webSettingInterface;
    }
}
