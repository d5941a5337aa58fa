/*
 * Lists a Dropbox folder off the main thread with a DbxClientV2 and reports the outcome to a
 * Callback. doInBackground runs listFolder on the first argument and records any DbxException.
 * onPostExecute, which runs on the UI thread, then calls exactly one of onError or onSuccess.
 */
package app.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

public class DropboxListTask extends AsyncTask<String, Void, ListFolderResult> {
    /**
     * Dropbox client.
     */
    private final DbxClientV2 client;


    /**
     * Dropbox async task callback interface.
     */
    private final Callback callback;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders these steps, so
     * the read sees the write.
     */
    private Exception exception;

    public DropboxListTask(DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    public interface Callback {
        /**
         * Handles list of files when loaded.
         *
         * @param result the result list of files
         */
        void onSuccess(ListFolderResult result);

        /**
         * Handles load failure, as evidenced by an {@link DbxException},
         * which is passed in.
         *
         * @param e the resulting exception.
         */
        void onError(Exception e);
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // Only params[0] is used as the folder path, so execute called with no argument fails
            // at this index.
            return client.files().listFolder(params[0]);
        } catch (DbxException e) {
            // Only DbxException is caught here. The null returned afterwards means nothing by
            // itself, because onPostExecute decides by the recorded exception.
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);

        // The exception takes precedence: an error is reported whenever one was recorded, and
        // onSuccess runs only after a listing that finished without a DbxException.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onSuccess(result);
        }
    }
}
