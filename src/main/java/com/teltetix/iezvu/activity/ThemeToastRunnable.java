/*
 * Runnable, posted by ThemeDataCallback through runOnUiThread, that shows a long toast saying the
 * theme changes once the download finishes.
 */
package com.teltetix.iezvu.activity;

import android.widget.Toast;

class ThemeToastRunnable implements Runnable {
    final ThemeDataCallback callback;

    ThemeToastRunnable(ThemeDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, "Theme will change after downloaded.", Toast.LENGTH_LONG).show();
    }
}
