/*
 * Fetches one picture over HTTP on AsyncTask's worker thread and writes it to a file named from
 * the URL's hash, inside a folder of the app's private files directory. Only a finished copy is
 * published: the preference key gets the file's path, and then the URL joins a process-wide set
 * that isCached reads. Any failure returns false and leaves both the preference and the set
 * untouched.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import app.network.HttpClient2;

/**
 * Downloads a picture into the app's files, in the given directory, and stores its path under a
 * key in a preference file, where ResourceStreams.openStandByImage and the DLNA list read it.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "ImageDownloadTask";
    /**
     * Shared by every task and read through isCached. It is synchronized because doInBackground
     * adds to it on a worker thread. Entries are never removed, so it only grows while the process
     * lives.
     */
    private static final Set<String> downloaded = Collections.synchronizedSet(new HashSet<String>());

    private final Context context;
    private final String directory;
    private final String preferences;
    private final String key;
    private final URL url;

    public ImageDownloadTask(Context context, String directory, String preferences, String key, URL url) {
        // The application context is kept rather than the caller's, so a task that outlives a
        // screen does not keep that screen alive.
        this.context = context.getApplicationContext();
        this.directory = directory;
        this.preferences = preferences;
        this.key = key;
        this.url = url;
    }

    /**
     * Whether this picture was downloaded since the app started.
     */
    public static boolean isCached(URL url) {
        return downloaded.contains(url.toString());
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        File folder = new File(context.getFilesDir(), directory);
        // The same URL string always gives the same name, so a second download of it overwrites
        // the first file.
        File file = new File(folder, Integer.toHexString(url.toString().hashCode()));
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The status is checked before the folder is made, so a non-200 answer creates nothing
            // on disk.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || (!folder.isDirectory() && !folder.mkdirs())) {
                return false;
            }
            // Both streams close even when the copy throws; the IOException then reaches the catch
            // below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                HttpClient2.copyStream(in, out);
            }
        } catch (IOException e) {
            Log.w(TAG, "no picture from " + url + ": " + e);
            return false;
        }
        // apply() writes the preference file in the background; the in-memory value is visible at
        // once.
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit().putString(key, file.getPath()).apply();
        // The URL is added last, so isCached is true only once the preference already holds the
        // path.
        downloaded.add(url.toString());
        return true;
    }
}
