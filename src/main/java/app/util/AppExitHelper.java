/*
 * Groups unrelated static helpers with no shared state: leaving the app, extension parsing from
 * names and URLs, duration formatting, resolving a file path from a URI, the navigation bar height
 * from the platform's resources, and a blocking JSON POST. sendJson does network I/O on the
 * calling thread, so it must run off the main thread.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Leaving the app, and small helpers for files, durations and the screen's bottom inset.
 */
public final class AppExitHelper {
    private static final String TAG = "AppExitHelper";

    private AppExitHelper() {
    }

    /**
     * Finishes every screen of the app.
     */
    public static void exitApp(Activity activity) {
        // finishAffinity closes this activity and those below it in its task that share its
        // affinity; the process itself may keep running.
        activity.finishAffinity();
    }

    /**
     * Leaves the app running and shows the home screen.
     */
    public static void exitToHome(Activity activity) {
        // NEW_TASK lets the home screen start in its own task rather than on top of this app's.
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The extension of a file name or URL path, without its query and dot; "" where it has none.
     */
    public static String getExtension(String url) {
        String path = url;
        // The query is cut first, so a dot inside it doesn't count: "a/b.mp4?x=1.2" gives "mp4".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash, so "a.b/c" gives "" rather than "b/c". "clip."
        // gives "" and ".mp4" gives "mp4".
        return dot > slash ? path.substring(dot + 1) : "";
    }

    public static String getFileExtension(String path) {
        // Locale.ROOT keeps lower-casing independent of the phone's language, so "CLIP.AVI" gives
        // "avi" everywhere.
        return getExtension(path).toLowerCase(Locale.ROOT);
    }

    /**
     * A duration in seconds, formatted with hours, minutes, minutes of the hour, seconds and seconds
     * of the minute as arguments 1 to 5 (durationformatshort, durationformatlong).
     */
    public static String formatDuration(String format, long seconds) {
        // For 3725 seconds the arguments are 1, 62, 2, 3725 and 5, so the format
        // "%1$d:%3$02d:%5$02d" gives "1:02:05".
        return String.format(Locale.getDefault(), format, seconds / 3600, seconds / 60, (seconds / 60) % 60, seconds, seconds % 60);
    }

    /**
     * The file behind a file: or content: URI, or null where it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A provider without a DATA column, or one that refuses the query, throws; the catch
            // logs that and returns null instead of passing it on. A null or empty cursor also
            // ends in null.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // The column's value may itself be null, and is returned as it is.
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "no path for " + uri + ": " + e);
            }
        }
        return null;
    }

    private static int navigationBarHeight(Resources resources) {
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // 0 when the platform has no such dimension.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Whether the screen keeps a strip at its bottom for the navigation bar.
     */
    public static boolean hasBottomInset() {
        // Reads the system's resources, so this reports whether the platform configures a bar
        // height, not whether a given window shows the bar.
        return navigationBarHeight(Resources.getSystem()) > 0;
    }

    public static int getBottomInset(Activity activity) {
        // The same lookup through the activity's resources, in pixels for its configuration.
        return navigationBarHeight(activity.getResources());
    }

    /**
     * Posts a JSON body and returns the HTTP status, or -1 where the request failed.
     */
    public static int sendJson(String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The body is sent as UTF-8 to match the JSON content type.
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Below 400 the answer is read from the input stream, otherwise from the error stream,
            // which may be null. Reading it to the end lets the connection be reused.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                while (in != null && in.read() >= 0) {
                    // drain the answer
                }
            }
            // Any status is returned, including 4xx and 5xx; only I/O failures give -1.
            return status;
        } catch (IOException e) {
            Log.w(TAG, "POST " + url + " failed: " + e);
            return -1;
        }
    }
}
