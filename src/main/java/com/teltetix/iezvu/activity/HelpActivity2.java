/*
 * Reads a key and a JSON array message from the launching intent and acts only when the key
 * matches a fixed value. From the first array element whose "type" is "ad" (any case), it takes
 * the "msg" string as a JSON object and adds OS, device, app and country fields. Those entries
 * become a query string appended to the help URL. The app's own launch activity is then restarted
 * in a fresh task carrying that URL. The activity finishes on every path, whether or not anything
 * was launched.
 */
package com.teltetix.iezvu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import account.MiteNorUrls;

import app.util.LogUtil;
import app.util.VersionUtils;

import app.util2.JsonEncoder;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for sending user to get help information from
 * appropriate help web page.
 *
 * Use text message to decide user demand
 *
 */
public class HelpActivity2 extends AppCompatActivity {
    /**
     * Starts as the base URL from MiteNorUrls and gains the query string once a matching element
     * is found.
     */
    private String helpUrl;

    /**
     * Encode the entries of a JSON object into a query string.
     */
    private StringBuilder buildQueryString(JSONObject queryParameter)
            throws JSONException {
        StringBuilder builder = new StringBuilder();
        // Only the first entry gets "?", and each later one gets "&". For example, keys a=1 and
        // b=2 give "?a=1&b=2", with keys left as they are and values passed through JsonEncoder.
        // An empty object gives an empty builder, leaving the URL unchanged.
        boolean firstQueryParam = true; // to make sure only the first query
        // param with "?"
        for (Iterator keys = queryParameter.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            String value = queryParameter.getString(key);

            builder.append(firstQueryParam ? "?" : "&");
            firstQueryParam = false;
            builder.append(key);
            builder.append("=");
            builder.append(JsonEncoder.encode(value));
        }

        return builder;
    }

    private static JSONObject buildDeviceInfoJson(Context context, String msg)
            throws JSONException {
        // msg must parse as a JSON object, or JSONException is thrown. The puts below overwrite
        // any same-named keys that msg already holds.
        JSONObject dataMap = new JSONObject(msg);

        dataMap.put("os_type", "android");
        dataMap.put("os_version", Build.VERSION.RELEASE);
        dataMap.put("manufacturer", Build.MANUFACTURER);
        dataMap.put("model", Build.MODEL);
        dataMap.put("app_id", context.getPackageName());
        dataMap.put("app_version", VersionUtils.getVersionName(context));
        dataMap.put("country_code", Locale.getDefault().getCountry());

        return dataMap;
    }

    private void openMainWithUrl(String url) {
        final String ID = getPackageName();
        // Targets this app's launch intent. The URL travels inside a nested Intent as EXTRA_TEXT
        // under "web shared bundle", and NEW_TASK with CLEAR_TASK replaces any existing task of
        // the app.
        final Intent mI = getPackageManager().getLaunchIntentForPackage(ID);
        final Intent mainActivityIntent = new Intent();
        mainActivityIntent.putExtra(Intent.EXTRA_TEXT, url);
        mI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mI.putExtra("web shared bundle", mainActivityIntent);
        mI.putExtra("com.teltetix.iezvu.mode_selection", 1);
        startActivity(mI);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        if (intent != null) {
            final String key = intent.getStringExtra("key");
            final String msg = intent.getStringExtra("msg");

            // step 1 : verify message key
            if (!"98811783".equals(key)) {
                // A missing or different key ends here without reading msg.
                finish();
                return;
            }

            helpUrl = MiteNorUrls.getAdbUrl(this);

            try {
                // step 2 : retrieve correct data from message
                JSONArray jsonEnvelop = new JSONArray(msg);

                // Because of the break, only the first "ad" element is used. An element without
                // "type" or "msg" throws JSONException and ends the loop.
                for (int i = 0; i < jsonEnvelop.length(); ++i) {
                    JSONObject ad = jsonEnvelop.getJSONObject(i);
                    if (ad.getString("type").equalsIgnoreCase("ad")) {
                        String content = ad.getString("msg");

                        // step 3 : append device info as query to the url
                        StringBuilder query = buildQueryString(buildDeviceInfoJson(
                                HelpActivity2.this, content));
                        helpUrl = helpUrl + query;
                        LogUtil.logVerbose("HelpActivity2", "mHelpUrl " + helpUrl);

                        // step 4 : simulate user to open main activity with forcing specified url
                        openMainWithUrl(helpUrl);
                        break;
                    }
                }
            } catch (JSONException e) {
                // A parse failure is only logged, and no activity is launched.
                e.printStackTrace();
            }

            // always finished
            finish();
        } else {
            finish();
        }
    }
}
