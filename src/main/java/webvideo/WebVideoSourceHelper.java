/*
 * Drives one hidden WebView that loads a small inline local page, injects a detection script
 * pointing at a local HTTP relay, and then asks a page-side playlist manager for media over a
 * JavaScript bridge. Requests made before the first page finish are stored in pending fields and
 * replayed from onPageFinished; later requests go straight to the bridge. Replies arrive
 * asynchronously through MediaCallback: fetchMediaWhenReady hands raw replies to its own callback,
 * while fetchMediaWithOption and submitSource report to the callback given to setResultCallback.
 * All state lives on the single instance returned by getInstance.
 */
package webvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetix.androidaiurjsproxy.http.HttpRelayServer;

import app.script.JavaScriptHelper;

import app.webbridge.JsBridge;
import app.webbridge.JsBridge2;

import org.json.JSONObject;

public class WebVideoSourceHelper {
    private static WebVideoSourceHelper instance = null;
    private WebView webView = null;
    private Context context = null;
    private JavaScriptHelper scriptInjector = new JavaScriptHelper();
    /**
     * Set on the first onPageFinished and never reset, so the script is injected once and later
     * page finishes do nothing.
     */
    private boolean pageLoaded = false;
    private HttpRelayServer relayServer = null;
    /**
     * Set by submitSource for non-stream sources; onPageFinished checks it before pendingGroupUrl,
     * so when both are set only this request is replayed.
     */
    private String pendingUrl = null;
    private JSONObject pendingOption = null;
    private String pendingGroupUrl = null;
    private String pendingHeader = null;
    private String pendingCookie = null;
    private String pendingType = null;
    private MediaCallback resultCallback = null;
    /**
     * Holds the callback of a fetchMediaWhenReady call deferred until the page loads.
     */
    private MediaCallback pendingCallback = null;
    private JsBridge2 playlistManager = null;

    public interface MediaCallback {
        public void onError(String errorCode, String errorMsg);
        public void onSuccess(String mediaJson);
        public void onStream(String url, String duration, String name, String ext, String baseUrl, String referer);

    }

    private WebVideoSourceHelper(Context context) {
        this.context = context;
        webView = new WebView(context);
        WebSettings webViewSetting = webView.getSettings();
        webViewSetting.setJavaScriptEnabled(true);
        webViewSetting.setDomStorageEnabled(true);
        webViewSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // Third-party cookies are accepted for this WebView.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //Do not inject repeatedly
                if (pageLoaded) return;
                // The script is injected before pageLoaded is set. A replayed pendingUrl reports
                // to resultCallback, not pendingCallback.
                injectDetectionScript();
                pageLoaded = true;
                if (pendingUrl != null) {
                    fetchMediaWithOption(pendingUrl, pendingOption);
                } else {
                    if (pendingGroupUrl != null) {
                        fetchMediaWhenReady(pendingGroupUrl, pendingCallback);
                    }
                }
            }
        });
        // Starting the relay before the page load gives injectDetectionScript a relay URL; with
        // relayServer still null it would return without injecting.
        startRelayServer();
        // Completion of this inline page with a localhost base URL fires the first onPageFinished,
        // which releases queued requests.
        webView.loadDataWithBaseURL("http://localhost/", "<html><body>Yo~ Yo! Check it out!</body></html>",
                "text/html", "utf-8", null);

        initPlaylistManager();
    }

    /**
     * Only the first caller's Context is kept; later calls return the existing instance whatever
     * context they pass.
     */
    public static WebVideoSourceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WebVideoSourceHelper.class) {
                if (instance == null) {
                    instance = new WebVideoSourceHelper(context);
                }
            }
        }
        return instance;
    }

    private void initPlaylistManager() {
        playlistManager = new JsBridge2();
        playlistManager.attach(context, webView);
    }

    private void injectDetectionScript() {
        Log.d("WebVideoSourceHelper", "injectJavaScriptToDetectVideoElement");
        if (relayServer == null) return;

        String latestScript = scriptInjector.selectNewestScript(context, null);
        // The injected script embeds the relay's URL together with the newest script text.
        String injectScript = scriptInjector.buildInjectedScript(context, relayServer.getUrl(), latestScript);
        JavaScriptHelper.runJavascript(context, webView, injectScript);
    }


    private void startRelayServer() {
        relayServer = new HttpRelayServer(context.getApplicationContext());
        relayServer.start();
    }

    /**
     * Requests the media for the given argument; the request is queued until the page has loaded.
     */
    public void fetchMediaWhenReady(String url, final MediaCallback callback) {
        // Only one deferred request is kept; a second call before load overwrites the url and
        // callback.
        if (!pageLoaded) {
            this.pendingGroupUrl = url;
            this.pendingCallback = callback;
            return;
        }

        // The url is sent as-is, unlike fetchMediaWithOption, which wraps it in JSON. The reply
        // goes straight to onSuccess with no code check.
        playlistManager.sendMessage("PLAYLISTMANAGER_GROUP", "getMediaV2", url, new JsBridge.JsHandler() {
            @Override
            public void handle(String result, JsBridge.JsResponder responder) {
                callback.onSuccess(result);
            }
        });
    }



    public void fetchMedia(final String url) {
        fetchMediaWithOption(url, null);
    }

    public void fetchMediaWithOption(final String url, JSONObject option) {
        // Builds {"url": url, "option": option}, leaving out the option key when option is null.
        JSONObject arg = new JSONObject();
        try {
            arg.put("url", url);
            if (option != null)
                arg.put("option", option);

            playlistManager.sendMessage("PLAYLISTMANAGER_GROUP", "getMediaV2", arg.toString(), new JsBridge.JsHandler() {
                @Override
                public void handle(String data, JsBridge.JsResponder responder) {
                    try {
                        JSONObject json = new JSONObject(data);
                        // A missing "code" defaults to 100, which counts as success. For example,
                        // {"code":3,"ercode":"X"} gives onError("3", " Error code = (X)"), and
                        // with no ercode the message is " Error code = 3".
                        int code = json.optInt("code", 100);
                        if (100 != code) {
                            String ercode = json.optString("ercode", "");
                            String msg = ercode.isEmpty() ? " Error code = " + code : " Error code = (" + ercode + ")";
                            resultCallback.onError(String.valueOf(code), msg);
                        } else {
                            resultCallback.onSuccess(data);
                        }
                    } catch(Exception err) {
                        Log.e("WebVideoSourceHelper", err.getMessage());
                        final String errorMsg = err.getMessage();
                        // An unparseable reply is reported with code "-9999999" and the exception
                        // message.
                        resultCallback.onError("-9999999", errorMsg);
                    }
                }
            });
        } catch (Exception err) {
            Log.e("WebVideoSourceHelper", "Failed to generate json object with error: " + err.getMessage());
            Log.e("WebVideoSourceHelper", err.getMessage());
            final String errorMsg = err.getMessage();
            // The same code is used when building the argument or sending the message throws.
            resultCallback.onError("-9999999", errorMsg);
            return;
        }
    }

    /**
     * Must be set before fetchMedia, fetchMediaWithOption or submitSource deliver results, since
     * those call it directly.
     */
    public void setResultCallback(MediaCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * Non-empty frame: report a stream right away with frame first. Type "stream": report with
     * keepOriginUrl. Otherwise queue the source and fetch it. type must be non-null whenever frame
     * is null or empty.
     */
    public void submitSource(String url, String header, String cookie, String type, String frame, String keepOriginUrl) {
        if (frame!=null && frame.isEmpty()==false) {
            resultCallback.onStream(frame, url, header, cookie, "", type);
        }
        else if (type.equals("stream")) {
            resultCallback.onStream(keepOriginUrl, url, header, cookie, "", type);
        }
        else {
            pendingUrl = url;
            this.pendingHeader = header;
            this.pendingCookie = cookie;
            this.pendingType = type;
            // Before the page loads, the queued url is fetched later from onPageFinished instead.
            if (pageLoaded)
                fetchMedia(url);
        }
    }
}
