/*
 * Shows a web page for editing the account in a WebView, and tears down the local session when
 * that page reports a sign-out. onCreate sets the layout and then calls initWebView. initWebView
 * enables JavaScript and DOM storage, installs the page clients, loads the start URL and registers
 * the "ssoOnUserSignOut" bridge handler. Each page start shows a progress dialog that cannot be
 * cancelled, and each page finish hides it and evaluates the script built by JavaScriptHelper.
 * Bridge messages are parsed as JSON in handleSsoResult.
 */
package com.teltetix.iezvu.activity.IdlingResource;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.support.FacebookAuth;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.helper.CustomWebClient;

import app.webbridge.JsBridge2;
import app.webbridge.JsBridge;

import account.SessionStore;
import account.MiteNorUrls;

import app.script.JavaScriptHelper;
import app.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountEditActivity extends AppCompatActivity {

    final static private String TAG = "AccountEditActivity";

    private WebView webView;
    private ProgressDialog loadingDialog;
    /**
     * Built with this activity when the instance is created, and attached to the WebView in
     * initWebView.
     */
    private final WebChromeClient chromeClient = new CustomWebClient(this);
    /**
     * Builds the script that is evaluated after each finished page load.
     */
    private JavaScriptHelper ssoScriptProvider = new JavaScriptHelper();

    private void dismissLoadingDialog() {
        // The dialog is created only in initWebView, so calls that come earlier do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(chromeClient);
        // The two callbacks pair up, so the dialog is visible exactly while a page is loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AccountEditActivity.this.dismissLoadingDialog();
                // Runs for each finished load, so the script is evaluated again in every page the
                // WebView loads.
                injectSsoScript();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoadingDialog();
            }
        });

        // Created before loadUrl so the first onPageStarted finds a dialog to show; it cannot be
        // cancelled, so the user cannot hide it mid-load.
        loadingDialog = new ProgressDialog(this, android.R.style.Theme_Material_Dialog);
        loadingDialog.setCancelable(false);
        String start_url = MiteNorUrls.getAccountEditUrl(this);
        webView.loadUrl(start_url);

        registerSsoBridge(this, webView);
    }

    /**
     * The result callback is null, so any value the script returns is dropped.
     */
    private void evaluateScript(String js) {
        // Guards against calls made before initWebView has found the view.
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(js, null);
    }

    private void injectSsoScript() {
        LogUtil.logDebug(TAG, "injectSSOProxyJavaScript");
        try {
            String jsProxy = ssoScriptProvider.buildTailScript(this);
            evaluateScript(jsProxy);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored session unless the result carries an "error" entry,
     * and closes the screen when "closeCurrentTab" is true.
     */
    private void handleSsoResult(String s) {
        LogUtil.logDebug(TAG, s);

        try {
            JSONObject jsObject = new JSONObject(s);
            // An absent key gives false, so the screen stays open unless the page asks for it to
            // close.
            boolean isCurrentTab = jsObject.optBoolean("closeCurrentTab", false);

            // For {"closeCurrentTab":true} the session is cleared, the result is set and the
            // screen finishes; for {"error":"x","closeCurrentTab":true} the session is kept and
            // the screen only finishes.
            boolean isErrorExist = jsObject.has("error");
            if (!isErrorExist) {
                SessionStore.clearUserInfo(this);
                SessionStore.clearUgcToken(this);
                SessionStore.logout(this);
                FacebookAuth.logout();

                setResult(30001);
            }

            if (isCurrentTab)
                finish();


        } catch (JSONException e) {
            // For malformed JSON nothing is cleared and the screen stays open.
            e.printStackTrace();
        }


    }


    private void registerSsoBridge(Activity activity, WebView webview) {
        // The WebView is attached to the shared bridge before the handler is registered on it.
        JsBridge2.getInstance().attach(activity, webview);

        JsBridge2.getInstance().registerHandler("ssoOnUserSignOut", new JsBridge.JsHandler() {
            @Override
            public void handle(String s, JsBridge.JsResponder responder) {
                LogUtil.logDebug(TAG, "ssoOnUserSignOut");

                handleSsoResult(s);
            }
        });
    }


    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();

            // Called after show, so the custom layout replaces the content that the progress
            // dialog built when it was shown; the colour 0 makes the window background fully
            // transparent.
            loadingDialog.setContentView(R.layout.progress_dlg);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because initWebView looks up R.id.webview in it.
        setContentView(R.layout.activity_account_edit);

        initWebView();
    }


}
