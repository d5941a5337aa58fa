/*
 * Runs a web sign-out page. onCreate loads the logout URL in a WebView with JavaScript and DOM
 * storage enabled; each page start shows a progress dialog, and each page finish hides it and
 * injects the SSO tail script. The single bridge handler, ssoOnUserSignOut, passes the page's
 * message to handleSsoSignOut, which clears stored session data when the message has no "error"
 * and closes the screen when it asks to.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.script.JavaScriptHelper;
import app.support.FacebookAuth;
import app.util.LogUtil;
import app.webbridge.JsBridge;
import app.webbridge.JsBridge2;

import account.MiteNorUrls;
import account.SessionStore;

import com.teltetix.mitenor.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLogoutActivity extends AppCompatActivity {
    private static final String TAG = "AccountLogoutActivity";

    private WebView mWebView;
    private ProgressDialog progressDialog;
    private JavaScriptHelper mJavaScriptHelper = new JavaScriptHelper();

    /**
     * Unlike the sign-in screen, only a missing dialog is checked, not whether the activity is
     * finishing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The client is set and the dialog created before loadUrl, so the first page's start and
     * finish callbacks find both; the handler is registered after the load has been requested.
     */
    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissProgressDialog();
                injectSsoScript();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressDialog();
            }
        });

        progressDialog = new ProgressDialog(AccountLogoutActivity.this, android.R.style.Theme_Material_Dialog) ;
        progressDialog.setCancelable(false);

        String url = MiteNorUrls.getLogoutUrl(this);
        mWebView.loadUrl(url);

        registerJsHandlers(this, mWebView);
    }

    /**
     * No-op until the WebView is assigned; the script's return value is discarded.
     */
    private void evaluateScript(final String script) {
        if (mWebView == null) return;
        mWebView.evaluateJavascript(script, null);
    }

    private void injectSsoScript() {
        LogUtil.logVerbose(TAG, "injectSSOProxyJavaScript");
        try {
            evaluateScript(mJavaScriptHelper.buildTailScript(AccountLogoutActivity.this));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Without an "error" key, the UGC token, user info, session and cookies are cleared,
     * FacebookAuth is logged out and result 30001 set. closeCurrentTab, false by default, decides
     * closing separately, so {"error":"x","closeCurrentTab":true} closes the screen without
     * clearing anything. Invalid JSON is only logged.
     */
    private void handleSsoSignOut(String params) {
        LogUtil.logVerbose(TAG, params);

        try {
            JSONObject req = new JSONObject(params);
            boolean needFinish = req.optBoolean("closeCurrentTab", false);

            if (!req.has("error")) {
                SessionStore.clearUgcToken(AccountLogoutActivity.this);
                SessionStore.clearUserInfo(AccountLogoutActivity.this);
                SessionStore.logout(AccountLogoutActivity.this);
                SessionStore.clearCookies(AccountLogoutActivity.this);
                FacebookAuth.logout();
                setResult(30001);
            }
            if (needFinish) {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The bridge singleton is attached to this activity and WebView before its one handler is
     * registered.
     */
    private void registerJsHandlers(final Activity activity, WebView webView) {
        JsBridge2.getInstance().attach(activity, webView);

        JsBridge2.getInstance().registerHandler("ssoOnUserSignOut", new JsBridge.JsHandler() {
            @Override
            public void handle(String params, JsBridge.JsResponder call) {
                LogUtil.logVerbose(TAG, "ssoOnUserSignOut");
                handleSsoSignOut(params);
            }
        });
    }


    /**
     * Shows the dialog, then applies the custom layout and a transparent window background so only
     * that layout is visible.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dlg);
            progressDialog
                    .getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
        setContentView(R.layout.auth_webview);
        setupWebView();

    }
}
