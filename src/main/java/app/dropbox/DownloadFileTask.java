/*
 * Runs one Dropbox download off the main thread. doInBackground writes the revision named by the
 * first FileMetadata into a file of the same name in the cache's dropbox folder, and keeps any
 * failure in a field. onPostExecute then runs on the main thread and hands the caller either that
 * error or the file. The task is started with execute and at least one FileMetadata; only the
 * first is used.
 */
package app.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into the app's cache, under the file's name, and hands on the local
 * file.
 */
public class DownloadFileTask extends AsyncTask<FileMetadata, Void, File> {
    private final Context context;
    private final DbxClientV2 client;
    private final DownloadCallback callback;
    /**
     * Set only by the background step and read in onPostExecute, which runs after it; non-null
     * means onError is called instead of onDownloaded.
     */
    private Exception exception;

    public interface DownloadCallback {
        void onDownloaded(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 client, DownloadCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        FileMetadata metadata = params[0];
        File folder = new File(context.getCacheDir(), "dropbox");
        // The result of mkdirs is ignored: it is false when the folder already exists, and a
        // folder that can't be made shows up as an exception from FileOutputStream.
        folder.mkdirs();
        // A later download of a file with the same name truncates and overwrites the earlier one.
        File file = new File(folder, metadata.getName());
        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Asks for the exact revision in the metadata, so the bytes match what was listed,
                // and streams them straight into the file.
                client.files().download(metadata.getPathLower(), metadata.getRev()).download(outputStream);
            } finally {
                // Closed even when the download throws, before the catch below records the error.
                outputStream.close();
            }
            return file;
        } catch (Exception e) {
            exception = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onDownloaded(result);
        }
    }
}
