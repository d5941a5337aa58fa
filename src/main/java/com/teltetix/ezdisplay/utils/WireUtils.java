/*
 * A static entry point that reads the wired-connection flag from the last-mirror preferences.
 */
package com.teltetix.ezdisplay.utils;

import android.content.Context;

import app.util2.LastMirrorPrefs;

public abstract class WireUtils {

    /**
     * True once the phone has connected a wired device (kept by the wired connect).
     */
    public static boolean isWireConnected(Context context) {
        return LastMirrorPrefs.isWireConnected(context);
    }
}
