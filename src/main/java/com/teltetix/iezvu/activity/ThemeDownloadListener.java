/*
 * Completion listener for a theme download; it saves the JSON the thread carried through that
 * thread's ThemeDataCallback.
 */
package com.teltetix.iezvu.activity;

import com.teltetix.ezdisplay.theme.ThemeManager;

class ThemeDownloadListener implements ThemeManager.OnCompleteListener2 {
    final ThemeDownloadThread thread;

    ThemeDownloadListener(ThemeDownloadThread thread) {
        this.thread = thread;
    }

    @Override
    public void onComplete() {
        thread.callback.saveThemeData(thread.themeData);
    }
}
