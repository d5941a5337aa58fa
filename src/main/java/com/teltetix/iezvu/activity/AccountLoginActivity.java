/*
 * Runs a web sign-in page that talks to native code through a JavaScript bridge. onCreate checks a
 * feature flag, starts a local HTTP relay server, loads the auth URL in a WebView and registers
 * named bridge handlers; each page start shows a progress dialog, and each page finish hides it
 * and injects scripts. The three third-party token handlers store the page's responder in
 * authCallback, which is answered later from onActivityResult, onNewIntent or one of the two
 * EventBus subscribers. An SSO sign-in message stores the token and fetches the profile on a
 * worker thread before setting result 30001, and onAuthEnd sets 30002 and closes. onDestroy stops
 * the server and unregisters from EventBus.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import events.PlaybackEvent;

import app.script.JavaScriptHelper;
import app.session.SessionInfo;
import app.support.AuthIntents;
import app.support.FacebookAuth;
import app.config.FeatureFlags;
import app.util.LogUtil;
import app.util2.AppUtils;
import app.webbridge.JsBridge;
import app.webbridge.JsBridge2;

import account.MiteNorUrls;
import account.SessionStore;

import com.teltetix.androidaiurjsproxy.http.HttpRelayServer;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.CustomWebClient;

import network.ApiClient;
import network.ApiResponse;

import device.DeviceManager;
import device.HttpRequestTask;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountLoginActivity extends AppCompatActivity {
    private static final String TAG = "AccountLoginActivity";
    /**
     * Created in onCreate through startProxy and set back to null by stopRelayServer; the
     * video-detection script is injected only while it is non-null, because the script is built
     * around the server's URL.
     */
    private HttpRelayServer mProxyServer = null;
    /**
     * Replaced on every page finish with the script the helper selects, so it holds the script
     * chosen for the most recent page.
     */
    private String mInsertJavaScript = null;
    private WebView mWebView;
    private ProgressDialog progressDialog;
    private JavaScriptHelper mJavaScriptHelper = new JavaScriptHelper();
    private final WebChromeClient webChromeClient = new CustomWebClient(this);
    /**
     * Responder of the latest token request from the page; getGoogleAuthTokens,
     * getWeChatAuthTokens and getFBAuthTokens each overwrite it, so only the most recent request
     * gets the answer that arrives later through onActivityResult, onNewIntent or the event
     * subscribers.
     */
    private JsBridge.JsResponder authCallback;
    /**
     * Read from the launching intent's "needskip" extra in onCreate, before setupWebView builds
     * the start URL from it.
     */
    private boolean needskip = false;

    /**
     * The dialog is only touched while the activity is not finishing and after setupWebView has
     * created it.
     */
    private void dismissProgressDialog() {
        if (!isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Cached user info from the FacebookAuth helper is returned to the page at once; otherwise a
     * login is started and no reply is sent here, leaving the answer to a later callback that uses
     * authCallback.
     */
    private void handleFacebookAuth() {
        Map<String, String> info = FacebookAuth.getUserInfo();
        if (info == null) {
            FacebookAuth.login(this);
            return;
        }
        authCallback.sendMap(info);
    }

    /**
     * The token goes into the query string as given, and the request runs on AsyncTask's
     * thread-pool executor so it is not queued behind other tasks on the default serial executor.
     * The profile is stored and result 30001 set only when the response is valid JSON with a
     * "data" key; a response without "data" or one that fails to parse leaves the activity open
     * even when needfinish is true, while a failed request closes it only when needfinish is true
     * and sets no result.
     */
    private void fetchProfile(String token, boolean needfinish) {
        HttpRequestTask mytask = new HttpRequestTask();
        String urlString = MiteNorUrls.getCloudBaseUrl(this) + "/ugc/api/auth/profile?token=" + token;
        mytask.setCallback(new HttpRequestTask.FetchCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtil.logVerbose(TAG, "get data successfully" + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.has("data")) {
                        JSONObject data = obj.getJSONObject("data");
                        SessionStore.setUserInfo(AccountLoginActivity.this, data.toString());
                        setResult(30001);
                        if (needfinish) {
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                LogUtil.logVerbose(TAG, "get data fail");
                if (needfinish) {
                    finish();
                }
            }
        });
        mytask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
    }

    /**
     * The error is "unknown" only when no intent is given; an intent without an "error" extra
     * yields null, because getStringExtra returns null for a missing key. The page receives a map
     * with the single key "error".
     */
    private void sendAuthError(Intent intent) {
        String error = "unknown";
        if (intent != null) {
            error = intent.getStringExtra("error");
        }
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put("error", error);
        authCallback.sendMap(resultMap);
    }


    /**
     * The WebView client is set before loadUrl so the first page load already shows and hides the
     * dialog. The dialog is created before the load as well, since the page callbacks arrive later
     * on the main thread. The bridge handlers are then attached to this activity and WebView.
     */
    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissProgressDialog();
                injectVideoDetectionScript();
                injectSsoScript();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressDialog();
            }
        });

        // Not cancelable, so the user cannot dismiss it while a page loads; its layout and
        // transparent background are applied each time it is shown.
        progressDialog = new ProgressDialog(AccountLoginActivity.this, android.R.style.Theme_Material_Dialog) ;
        progressDialog.setCancelable(false);

        String url = MiteNorUrls.getAuthUrl(this);
        if (needskip) {
            url += "/skip";
        }
        mWebView.loadUrl(url);


        registerJsHandlers(this, mWebView);
    }

    private void startProxy() {
        startRelayServer();
    }

    /**
     * Does nothing before the WebView is assigned; the null result callback means the script's
     * return value is discarded.
     */
    private void evaluateScript(final String script) {
        if (mWebView == null) return;
        mWebView.evaluateJavascript(script, null);
    }

    /**
     * The helper selects its newest script and wraps it with the relay server's URL before it runs
     * in the page.
     */
    private void injectVideoDetectionScript() {
        LogUtil.logVerbose(TAG, "injectJavaScriptToDetectVideoElement");
        if (mProxyServer != null) {
            mInsertJavaScript = mJavaScriptHelper.selectNewestScript(AccountLoginActivity.this, null);
            final String newScript = mJavaScriptHelper.buildInjectedScript(AccountLoginActivity.this, mProxyServer.getUrl(), mInsertJavaScript);
            JavaScriptHelper.runJavascript(AccountLoginActivity.this, mWebView, newScript);
        }
    }

    /**
     * The tail script is built from app resources; a missing resource is only logged, and the page
     * stays without the script.
     */
    private void injectSsoScript() {
        LogUtil.logVerbose(TAG, "injectSSOProxyJavaScript");
        try {
            evaluateScript(mJavaScriptHelper.buildTailScript(AccountLoginActivity.this));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * params must be a JSON object; closeCurrentTab defaults to false. Without "ugcToken" nothing
     * happens, and invalid JSON is only logged. Otherwise the token is stored before the profile
     * request that uses it starts.
     */
    private void handleSsoSignIn(String params) {
        try {
            JSONObject req = new JSONObject(params);
            boolean needFinish = req.optBoolean("closeCurrentTab", false);

            if (!req.has("ugcToken")) return;

            String ugcToken = req.getString("ugcToken");
            SessionStore.setUgcToken(AccountLoginActivity.this, ugcToken);
            fetchProfile(ugcToken, needFinish);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Seven handlers are registered on the JsBridge2 singleton after attaching it to this activity
     * and WebView; the three token handlers save the responder before starting their flow, so the
     * later answer can find it.
     */
    private void registerJsHandlers(final Activity activity, WebView webView) {
        JsBridge2.getInstance().attach(activity, webView);
        JsBridge2.getInstance().registerHandler("getGoogleAuthTokens", new JsBridge.JsHandler() {
            @Override
            public void handle(String params, JsBridge.JsResponder call) {
                LogUtil.logVerbose(TAG, "getGoogleAuthTokens");
                authCallback = call;
                launchAppAuth();
            }
        });

        JsBridge2.getInstance().registerHandler("getWeChatAuthTokens", new JsBridge.JsHandler() {
            @Override
            public void handle(String params, JsBridge.JsResponder call) {
                LogUtil.logVerbose(TAG, "getWeChatAuthTokens");
                authCallback = call;
                // The responder is also passed straight to AuthIntents, besides being kept in
                // authCallback.
                AuthIntents.startLogin(AccountLoginActivity.this, call);
            }
        });

        JsBridge2.getInstance().registerHandler("getFBAuthTokens", new JsBridge.JsHandler() {
            @Override
            public void handle(String params, JsBridge.JsResponder call) {
                LogUtil.logVerbose(TAG, "getFBAuthTokens");
                authCallback = call;
                handleFacebookAuth();
            }
        });

        JsBridge2.getInstance().registerHandler("ssoOnUserSignIn", new JsBridge.JsHandler() {
            @Override
            public void handle(String params, JsBridge.JsResponder call) {
                LogUtil.logVerbose(TAG, "ssoOnUserSignIn");
                handleSsoSignIn(params);
            }
        });

        JsBridge2.getInstance().registerHandler("getConnectedDevice", new JsBridge.JsHandler() {
            @Override
            public void handle(String params, JsBridge.JsResponder call) {
                // A DemoDeviceInfo instance is reported to the page as null; any other device is
                // serialized by AppUtils. A JSONException is logged and the page gets no reply.
                DeviceInfo di = DeviceManager.getInstance().getDeviceInfo();

                try {
                    if (di instanceof DemoDeviceInfo) {
                        call.sendNull();
                    } else {
                        call.sendJson(AppUtils.buildDeviceJson(di));
                    }
                } catch (JSONException e) {
                    LogUtil.logError(TAG, "Cannot getConnectedDevice for device: " + DeviceManager.getInstance().getDeviceInfo() + " with error: " + e.getMessage());
                }
            }
        });

        JsBridge2.getInstance().registerHandler("getAppInfo", new AppInfoHandler(this));

        // Replies to the page before closing, so its call completes; result 30002 is what the
        // caller receives.
        JsBridge2.getInstance().registerHandler("onAuthEnd", new JsBridge.JsHandler() {
            @Override
            public void handle(String params, JsBridge.JsResponder call) {
                LogUtil.logVerbose(TAG, "onAuthEnd");
                call.sendNull();
                setResult(30002);
                finish();
            }
        });
    }


    /**
     * Shown only while the activity is not finishing and the dialog exists; the custom layout is
     * set after show, and the window background is made transparent so only that layout is
     * visible.
     */
    private void showProgressDialog() {
        if (!isFinishing() && progressDialog != null) {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dlg);
            progressDialog
                    .getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    /**
     * The server gets the application context, so it holds no reference to this activity.
     */
    private void startRelayServer() {
        mProxyServer = new HttpRelayServer(getApplicationContext());
        mProxyServer.start();
    }

    /**
     * Clearing the field after stopping makes further calls no-ops.
     */
    private void stopRelayServer() {
        if (mProxyServer == null) return;

        mProxyServer.stop();
        mProxyServer = null;
    }


    /**
     * Uses startActivity, not startActivityForResult, so the outcome does not come back through
     * onActivityResult; the completion and cancel intents target this class, and onNewIntent
     * accepts only intents whose "requestCode" extra equals "actionAuthRequest".
     */
    public void launchAppAuth() {
        LogUtil.logVerbose(TAG, "getGoogleAuthTokens");
        Intent openIntent = new Intent(this, AppAuthActivity.class);
        openIntent.setAction("actionAuthRequest");
        openIntent.putExtra("completeIntent", AuthIntents.createCompleteIntent(this, this.getClass(), "actionAuthRequest"));
        openIntent.putExtra("cancelIntent", AuthIntents.createCancelIntent(this, this.getClass(), "actionAuthRequest"));
        startActivity(openIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 1001:
                switch (resultCode) {
                    case 2001:
                        String accessToken = intent.getStringExtra("accessToken");
                        String refreshToken = intent.getStringExtra("refreshToken");
                        Map<String, String> resultMap = new HashMap<String, String>();
                        resultMap.put("accessToken", accessToken);
                        resultMap.put("refreshToken", refreshToken);
                        authCallback.sendMap(resultMap);
                        break;
                    case 2002:
                        authCallback.sendNull();
                        return;
                    case 2003:
                        authCallback.sendNull();
                        return;
                    default:
                        authCallback.sendNull();
                        return;
                }
        }
    }



    @Override
    public void onBackPressed() {
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!FeatureFlags.checkAndShow(this)) return;

        setContentView(R.layout.auth_webview);
        Intent intent = getIntent();
        needskip = intent.getBooleanExtra("needskip",false);
        startProxy();
        setupWebView();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRelayServer();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(PlaybackEvent playbackState) {
        LogUtil.logVerbose(TAG, "event bus type:" + playbackState.getType());
        switch (playbackState.getType()) {
            case 1:

                if (playbackState.getStatus() == 0) {
                    AuthIntents.requestAccessToken(playbackState.getToken(), new ApiClient.ApiCallback() {
                        @Override
                        public void onComplete(Exception e, Object apiResponse, Object json) {
                            handleResult(e, (ApiResponse) apiResponse, (JSONObject) json);
                        }
                        public void handleResult(Exception e, ApiResponse apiResponse, JSONObject json) {
                            if (json != null) {
                                authCallback.sendJson(json);
                            } else {
                                authCallback.sendNull();
                            }
                        }
                    });
                } else {
                    authCallback.sendNull();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String action = intent.getAction();
        if (action == null) return;
        String code = intent.getStringExtra("requestCode");
        if (!"actionAuthRequest".equals(code)) return;
        if (action.equals("appAuthComplete")) {
            Map<String, String> resultMap = new HashMap<String, String>();
            String accessToken = intent.getStringExtra("accessToken");
            String refreshToken = intent.getStringExtra("refreshToken");
            resultMap.put("accessToken", accessToken);
            resultMap.put("refreshToken", refreshToken);
            authCallback.sendMap(resultMap);
        } else {
            sendAuthError(intent);
        }

    }


    @Subscribe
    public void onEventMainThread(SessionInfo sessionInfo) {
        switch (sessionInfo.getLevel()) {
            case -1:
                Map<String, String> info = sessionInfo.getEntries();
                if (info != null) {
                    authCallback.sendMap(info);
                } else {
                    authCallback.sendNull();
                }
                break;
            default:
                authCallback.sendNull();
                break;
        }

    }
}
