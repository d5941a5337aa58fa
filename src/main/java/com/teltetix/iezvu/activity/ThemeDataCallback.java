/*
 * Handles theme data fetched over HTTP for the activity. If no theme is stored, or the stored
 * JSON's "md5" differs from the fetched one, a toast is shown and ThemeDownloadThread downloads
 * the theme. When that download completes, ThemeDownloadListener calls saveThemeData. When the md5
 * values match, the data is saved immediately. Saving updates the existing row when one is present
 * and inserts a new one otherwise.
 */
package com.teltetix.iezvu.activity;

import android.content.ContentResolver;
import android.content.ContentValues;

import app.theme.ThemeContract;

import app.util.LogUtil;

import device.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

class ThemeDataCallback implements HttpRequestTask.FetchCallback {
    final IEzVuActivity activity;

    ThemeDataCallback(IEzVuActivity activity) {
        this.activity = activity;
    }

    private void startThemeDownload(String themeData) {
        // runOnUiThread shows the toast on the main thread whichever thread onSuccess runs on,
        // while the download runs on its own thread.
        this.activity.runOnUiThread(new ThemeToastRunnable(this));
        new ThemeDownloadThread(this, themeData).start();
    }

    /**
     * Reads connectionManager.getThemeData() again at save time, so the update-or-insert choice
     * reflects the state when the download finishes.
     */
    final void saveThemeData(String themeData) {
        ContentResolver resolver = this.activity.getContentResolver();
        ContentValues values = new ContentValues();
        // An existing row is updated; otherwise a new one is inserted. The update only matches
        // rows whose device_name is "MiteNor".
        if (this.activity.connectionManager.getThemeData() != null) {
            values.put("theme_data", themeData);
            resolver.update(ThemeContract.THEME_URI, values, "device_name=?", new String[]{"MiteNor"});
            return;
        }
        values.put("theme_data", themeData);
        resolver.insert(ThemeContract.THEME_URI, values);
    }

    @Override
    public void onFailure() {
        LogUtil.logVerbose(IEzVuActivity.TAG, "get data fail");
    }

    @Override
    public void onSuccess(String data) {
        LogUtil.logVerbose(IEzVuActivity.TAG, "get data successfully" + data);
        String themeDataString = this.activity.connectionManager.getThemeData();
        if (themeDataString == null) {
            startThemeDownload(data);
            return;
        }
        try {
            // Both strings must be JSON objects with an "md5" key. For example, stored "a1"
            // against fetched "b2" triggers a download, and equal values skip straight to saving.
            // Bad JSON or a missing key is only logged, and nothing is saved.
            if (!new JSONObject(themeDataString).getString("md5").equals(new JSONObject(data).getString("md5"))) {
                startThemeDownload(data);
                return;
            }
            saveThemeData(data);
            return;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }
}
