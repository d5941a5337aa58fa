/*
 * Reads and writes integers in a named private SharedPreferences file, under a given key. Nothing
 * needs to be set up before the first read.
 */
package com.teltetix.iezvu;

import android.content.Context;

/**
 * The guide's kept numbers: a value under a key of a preference file (the file's name given, ""
 * being a file of its own).
 */
public abstract class GuidePrefs {

    /**
     * A key never written reads as 0.
     */
    public static int getInt(Context context, String key, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putInt(Context context, int value, String key, String file) {
        // apply changes the value in memory at once and writes it to disk in the background, so a
        // read right after sees the new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
