package com.teltetix.iezvu.url.event.ezchannel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import account.MiteNorUrls;
import device.DeviceSupportChecker;

public class EZChannelLogin {
    private Context context;
    private LoginListener listener;
    private EZChannelLoginWebview webView;
    public final static String TAG = EZChannelLogin.class.toString();

    public static final String getToken(Context context) {
        String token = DeviceSupportChecker.readPreference(context, "com.teltetix.iezvu.url.event.ezchannel.token.key", TAG);
        return token;
    }

    public EZChannelLogin(Context context, LoginListener loginListener) {
        this.context = context;
        setupWebView();
        setListener(loginListener);
    }

    public static void saveToken(Context context, String token) {
        DeviceSupportChecker.writePreference(context, token, "com.teltetix.iezvu.url.event.ezchannel.token.key", TAG);
    }

    public interface LoginListener {
        void onLoggedIn(final String token);
        void onLoginFailed();
    }

    private class LoginWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for both redirect forms stops the WebView from trying to load the
            // custom scheme. Any other URL returns false and loads as usual.
            if (url.startsWith("ezchannel://app.example/login?token=")) {
                Uri loginUri = Uri.parse(url);
                String token = loginUri.getQueryParameter("token");
                saveToken(context, token);
                if(listener != null) {
                    listener.onLoggedIn(token);
                }
                return true;
            } else if (url.startsWith("ezchannel://app.example/login?error=login")) {
                Log.e("EZChannelLodin", "Auth failed");
                if(listener != null) {
                    listener.onLoginFailed();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Both Exception and Error are caught and logged, so the constructor does not throw if WebView
     * setup fails.
     */
    private void setupWebView() {
        try {
            CookieSyncManager.createInstance(context);
            if (webView == null) {
                webView = new EZChannelLoginWebview(context);
            }
            webView.setWebViewClient(new LoginWebViewClient());
            final WebSettings settings=webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setBlockNetworkLoads(false);
            settings.setSupportZoom(true);
            // The stored preference gets the WebView's default user agent plus "/mitenor". The
            // WebView itself is then switched to a fixed user agent string that also ends in
            // "/mitenor".
            setUserAgent(settings.getUserAgentString() + "/mitenor");
            settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0; Mitenor Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36"  +
                    "/mitenor");
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.setAcceptCookie(true);
            mCookieManager.setAcceptThirdPartyCookies(webView, true);
            CookieSyncManager.getInstance().sync();
        } catch (Exception exp) {
            Log.e("EZChannelLodin", "Init WebView exception " + Log.getStackTraceString(exp));
        } catch (Error error) {
            Log.e("EZChannelLodin", "Init WebView error " + Log.getStackTraceString(error));
        }
    }

    private void setUserAgent(String userAgent) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        defaultSharedPreferences.edit();
        final SharedPreferences.Editor e;
        e = defaultSharedPreferences.edit();
        e.putString("com.teltetix.ezdisplay.webview.user_agent", userAgent);
        e.commit();
    }

    private void setListener(LoginListener loginListener) {
        this.listener = loginListener;
    }

    public EZChannelLoginWebview getWebView(){
        return webView;
    }

    public void loadLoginPage() {
        webView.loadLoginPage();
    }

    /**
     * The token is read into the logout URL before it is replaced with an empty string, so the
     * server gets the old token.
     */
    public void logout() {
        webView.loadUrl(MiteNorUrls.getChannelUrl(context) + "/ez/auth/logout?token=" + getToken(context));
        saveToken(context, "");
    }

    public class EZChannelLoginWebview extends WebView {
        public EZChannelLoginWebview(Context context) {
            super(context);
        }

        public void loadLoginPage() {
            loadUrl(MiteNorUrls.getChannelUrl(context) + "/ez/auth/login/redirect?login_redirect_url=ezchannel%3A%2F%2Fapp.example%2Flogin&os=android");
        }
    }
}
