/*
 * Assembles JavaScript for a WebView from raw resources and manages an "Aiur" script kept in
 * SharedPreferences. buildPreloadScript, buildInjectedScript and buildTailScript each join the
 * polyfill script with other raw scripts in a fixed order. The injected variant is also prefixed
 * with JS variables built from the server URL and the locale. The stored Aiur script falls back to
 * the bundled default when none is saved. selectNewestScript compares versions from
 * parseScriptVersion to choose between that script and a downloaded one, and runJavascript
 * evaluates a script on the main thread.
 */
package app.script;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import app.text.StringUtils;
import resources.RawScripts;
import device.DeviceSupportChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaScriptHelper {

    public static void runJavascript(Context context, WebView webView, String script) {

        // A null context or WebView makes the call a silent no-op.
        if (context == null || webView == null) {
            return;
        }

        // The call is posted to the main looper because WebView methods must run on the UI thread;
        // the result callback is null, so any value the script returns is dropped.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private String getCoreScript(Context context) {
        return this.readRawScript(context, RawScripts.CORE);
    }

    private String getVendorScript(Context context) {
        return this.readRawScript(context, RawScripts.VENDOR);
    }

    private String getPolyfillScript(Context context) {
        return this.readRawScript(context, RawScripts.POLYFILL);
    }

    /**
     * For example, an en_US default locale gives AM_LOCALE "en_US". AM_SUPPORT_CACHE is always
     * "true", and server_url is stored as given, even when null.
     */
    private Map buildScriptParams(String server_url) {
        String locale = "";
        if (Locale.getDefault().toString() != null) {
            locale = Locale.getDefault().toString();
        }

        Map params = new HashMap();
        params.put("AM_INTERNAL_SERVER_URL", server_url);
        params.put("AM_LOCALE", locale);
        params.put("AM_SUPPORT_CACHE", "true");

        return params;
    }

    private String getSavedAiurScript(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. The bundled default is read on every call, even when a
        // saved copy exists, because it serves as the fallback for getString.
        SharedPreferences preferences = context.getSharedPreferences("AiurPrefs", 0);
        String rawScript = readRawScript(context, RawScripts.DEFAULT_AIUR);
        String script = preferences.getString("AiurScript", rawScript);

        return script;
    }

    private String getConfigScript(Context context) {
        return this.readRawScript(context, RawScripts.CONFIG);
    }

    private String getMainScript(Context context) {
        return this.readRawScript(context, RawScripts.MAIN);
    }

    /**
     * Returns "" on an IOException, so the builders still produce a script with that part left
     * out.
     */
    private String readRawScript(Context context, int raw) {
        try {
            InputStream inputStream = context.getResources().openRawResource(raw);
            return StringUtils.readStream(inputStream);
        } catch (IOException e) {
            Log.e("JavaScriptHelper", "Failed to get script with exception: " + e.getMessage());
        }
        return "";
    }

    public void clearSavedAiurScript(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AiurPrefs", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("AiurScript");
        editor.commit();
    }

    /**
     * The downloaded script is chosen only when both versions parse and
     * isNewerVersion(savedVersion, downloadedVersion) returns false. A null download, an
     * unparsable version, or a true result keeps the saved script, or the bundled default when
     * nothing is saved.
     */
    public String selectNewestScript(Context context, String downloadedAiur) {
        String rawVersion;
        String savedAiur = getSavedAiurScript(context);
        rawVersion = parseScriptVersion(savedAiur);

        if (downloadedAiur != null) {
            Log.d("JavaScriptHelper", "downloadedAiur: " + downloadedAiur.length());
            String downloadedVersion = parseScriptVersion(downloadedAiur);

            if (downloadedVersion != null && rawVersion != null &&
                    !DeviceSupportChecker.isNewerVersion(rawVersion, downloadedVersion)) {
                Log.d("JavaScriptHelper", "Apply downloaded version: " + downloadedVersion);
                return downloadedAiur;
            } else {
                Log.d("JavaScriptHelper", "Apply raw version: " + rawVersion);
                return savedAiur;
            }
        } else {
            Log.d("JavaScriptHelper", "No download aiur. Apply raw version: " + rawVersion);
            return savedAiur;
        }
    }

    public String buildPreloadScript(Context context) {

        String coreScript = getCoreScript(context);
        String polyfillScript = getPolyfillScript(context);

        StringBuilder script = new StringBuilder();
        // Polyfill comes first, then core.
        script.append(polyfillScript);
        script.append(coreScript);

        return script.toString();
    }

    public String buildInjectedScript(Context context, String server_url, String extraScript) {
        String configScript = getConfigScript(context);
        String polyfillScript = getPolyfillScript(context);
        String vendorScript = getVendorScript(context);

        Map params = buildScriptParams(server_url);

        StringBuilder script = new StringBuilder();
        // The order is fixed: variable declarations, then extraScript unchanged, then polyfill,
        // vendor and config.
        script.append(StringUtils.mapToJsVars(params));
        script.append(extraScript);
        script.append(polyfillScript);
        script.append(vendorScript);
        script.append(configScript);

        return script.toString();
    }

    public String buildTailScript(Context context) {
        String mainScript = getMainScript(context);
        String polyfillScript = getPolyfillScript(context);

        StringBuilder script = new StringBuilder();
        // Polyfill comes first, then main.
        script.append(polyfillScript);
        script.append(mainScript);

        return script.toString();
    }

    /**
     * The version of the web pages' script that the app keeps (fetched for the device at connect),
     * or "" while it keeps none.
     */
    public String getAiurVersion(com.teltetix.androidkit.mitenor.DeviceInfo deviceInfo) {
        String version = parseScriptVersion(getSavedAiurScript(com.teltetix.iezvu.app.Application.getAppContext()));
        // Also returns "" when a script is stored but has no version marker.
        return version == null ? "" : version;
    }

    public String parseScriptVersion(String script) {
        if (script != null) {
            // Captures everything lazily up to the first semicolon after the colon, from the first
            // match only. For example, `AM_JAVASCRIPT_VERSION : "1.2";` yields `"1.2"` with its
            // quotes kept; a script with no marker yields null.
            String patten = "AM_JAVASCRIPT_VERSION\\s*:\\s*(.*?);";
            Pattern pattern = Pattern.compile(patten);
            Matcher matcher = pattern.matcher(script);

            String result = null;
            if (matcher.find()) {
                result = matcher.group(1);
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously; after clearSavedAiurScript removes the key, getSavedAiurScript
     * falls back to the bundled default again.
     */
    public void saveAiurScript(Context context, String aiurScript) {
        SharedPreferences preferences = context.getSharedPreferences("AiurPrefs", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AiurScript", aiurScript);
        editor.commit();
    }
    
}
