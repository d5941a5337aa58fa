/*
 * Runs the theme download off the caller's thread. The base URL is read from
 * activity.currentDevice when the thread runs, and ThemeDownloadListener saves the data
 * afterwards.
 */
package com.teltetix.iezvu.activity;

import com.teltetix.ezdisplay.theme.ThemeManager;

import account.MiteNorUrls;

class ThemeDownloadThread extends Thread {
    final ThemeDataCallback callback;
    final String themeData;

    ThemeDownloadThread(ThemeDataCallback callback, String themeData) {
        this.callback = callback;
        this.themeData = themeData;
    }

    @Override
    public void run() {
        super.run();
        new ThemeManager(callback.activity).downloadTheme(themeData, MiteNorUrls.getDeviceBaseUrl(callback.activity.currentDevice), new ThemeDownloadListener(this));
    }
}
