/*
 * Lists folders that contain video in a two-column grid and lets the user open a folder and pick a
 * video to play. Once the view exists, FileLoadTask runs two asynchronous media-store queries.
 * Their completions merge the parent folders of matching, non-hidden files into one shared
 * adapter, which is cached in fileAdapter. Clicking a folder swaps in a temporary adapter of its
 * matching files, and onBackPressed restores the folder list at the remembered position. Clicking
 * a file builds a playlist starting from it and hands it to the hosting activity. Subclasses only
 * supply the extension filter and the two query pattern sets.
 */
package com.teltetix.iezvu.video;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.LruCache;

import app.util2.ImageLoaderHolder;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public abstract class BaseVideoFragment extends Fragment implements BackPressHandler {


    /**
     * Sized in kilobytes in onCreate.
     */
    private LruCache<String, Bitmap> thumbnailCache;

    private GridView gridView = null;
    /**
     * The folder-level adapter, set once the load task posts its result. onBackPressed compares
     * against it to tell that a folder's contents are showing.
     */
    private FileAdapter fileAdapter = null;
    private ProgressBar progressBar = null;
    /**
     * Grid position of the folder opened last, restored when going back.
     */
    private int lastPosition = 0;

    protected abstract FileFilter getFileFilter();

    protected abstract String[] getVideoPatterns();

    protected abstract String[] getNullMimePatterns();

    private void loadDirectory(File dir) {
        // listFiles returns null when the directory cannot be read; that case becomes an empty
        // list.
        File files[] = dir.listFiles(getFileFilter());
        if (files == null) {
            files = new File[0];
        }
        // Sorted by path before subfolders are dropped, so files show in name order within the
        // folder.
        Arrays.sort(files);
        ArrayList<File> filelist = new ArrayList<File>();

        for (File file : Arrays.asList(files)) {
            if (file.isFile()) {
                filelist.add(file);
            }
        }

        FileAdapter newfileAdapter = new FileAdapter(filelist);
        // The folder list stays in fileAdapter, so onBackPressed can tell that a directory
        // view is showing.
        gridView.setAdapter(newfileAdapter);
    }

    @Override
    public boolean onBackPressed() {
        // The grid shows a folder's contents exactly when its adapter differs from the cached
        // folder list. Returning true consumes the back press; false leaves it to the host.
        if (fileAdapter != null && gridView != null && !fileAdapter.equals(gridView.getAdapter())) {
            gridView.setAdapter(fileAdapter);
            gridView.setSelection(lastPosition);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the two queries off the UI thread and hands the still-empty adapter to the grid. The
     * results list behind that adapter is filled later by onQueryComplete.
     */
    private class FileLoadTask extends AsyncTask<Void, Void, FileAdapter> {

        private ArrayList<File> results = new ArrayList<File>();
        private FileAdapter adapter = new FileAdapter(results);
        /**
         * Only DATA is read back from the cursor.
         */
        private final String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE};
        private final String[] videoPatternArgs = getVideoPatterns();
        private final String[] nullMimeArgs = getNullMimePatterns();
        private final Uri filesUri = MediaStore.Files.getContentUri("external");
        private AsyncQueryHandler queryHandler;
        private long startTime;

        /**
         * Emits one placeholder per pattern, joined with OR; three patterns give "_data like ? OR
         * _data like ? OR _data like ?". There is always at least one placeholder, so the array
         * needs at least one entry to match its argument count.
         */
        private String buildSelection(String array[]) {
            StringBuilder selection2 = new StringBuilder();
            selection2.append("_data like ?");
            for (int i = 1; i < array.length; i++) {
                selection2.append(" OR _data like ?");
            }
            return selection2.toString();
        }

        @Override
        protected FileAdapter doInBackground(Void... params) {
            return loadFiles(params);
        }

        protected FileAdapter loadFiles(Void... params) {
            // A fragment detached before the task runs starts no queries and gets a null result.
            if (!isAdded()) {
                return null;
            }

            // Files with a video MIME type are matched on the first pattern set and files with no
            // MIME type on the second. Each set is bound as the selection arguments of its own
            // query.
            String videoSelection = "(mime_type like 'video%') AND ( " + buildSelection(videoPatternArgs) + " )";
            String nullMimeSelection = "(mime_type IS NULL ) AND ( " + buildSelection(nullMimeArgs) + " )";

            startTime = System.currentTimeMillis();

            ArrayList<String> pattrens = new ArrayList<String>(Arrays.asList(videoPatternArgs));
            pattrens.addAll(Arrays.asList(nullMimeArgs));

            // Both queries share token 0 and no cookie, so onQueryComplete handles them
            // identically, in whatever order they finish, each sorted newest first.
            queryHandler.startQuery(0, null, filesUri, columns, videoSelection, videoPatternArgs, "date_added DESC");
            queryHandler.startQuery(0, null, filesUri, columns, nullMimeSelection, nullMimeArgs, "date_added DESC");
            // the adapter is still empty here; it is filled when the queries complete
            return adapter;
        }

        @Override
        protected void onPostExecute(FileAdapter result) {
            showFiles(result);
        }

        protected void showFiles(FileAdapter result) {

            if (!isAdded()) {
                return;
            }
            // Until the queries complete, this adapter is empty.
            fileAdapter = result; // put result to cache. if user navigates away,  the list content is still there when user back.
            gridView.setAdapter(fileAdapter);

            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {

            // Created in onPreExecute on the UI thread, so the handler's completion callbacks also
            // run there and can touch the grid directly.
            queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                    ArrayList<String> tmp = new ArrayList<String>();
                    if (cursor != null) {
                        final int indexData = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                        cursor.moveToFirst();
                        int c = cursor.getCount();

                        for (int i = 0; i < c; i++) {
                            String fullpath = cursor.getString(indexData);
                            // Splitting on slashes yields every segment, the file name included,
                            // so a hidden file is skipped just like a file inside a hidden folder.
                            String folders[] = fullpath.split("/");
                            int j;
                            for (j = 0; j < folders.length; j++) { // do we have invisible folder in path? e.g. "/sdcard/.asdv/3d/4g/...mkv"
                                String folder = folders[j];
                                if (folder.startsWith(".")) {
                                    // found invisible folder in path. skip this file.
                                    break;
                                }
                            }

                            if (j >= folders.length) { // no invisible folder is found.
                                // Strips the last segment and its slash, so "/sdcard/Movies/a.mp4"
                                // gives "/sdcard/Movies". The empty first segment from the leading
                                // slash never starts with a dot.
                                String path = fullpath.substring(0, fullpath.length() - folders[folders.length - 1].length() - 1);
                                // Each folder appears once, however many videos it holds.
                                if (!tmp.contains(path)) {
                                    tmp.add(path);
                                }
                            }

                            //find next video
                            if (!cursor.isLast()) {
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }

                    // Orders folders by their last segment, slash included, so "/sdcard/Movies"
                    // sorts as "/Movies". The sort covers one query only, and folders from the
                    // later query are appended after those already in results.
                    Collections.sort(tmp, new Comparator() {
                        protected String lastSegment(String path) {
                            return path.substring(path.lastIndexOf("/"));
                        }

                        protected int compareLastSegments(String path1, String path2) {
                            return lastSegment(path1).compareTo(lastSegment(path2));
                        }

                        @Override
                        public int compare(Object lhs, Object rhs) {
                            return compareLastSegments((String) lhs, (String) rhs);
                        }
                    });
                    for (String path : tmp) {
                        File file = new File(path);
                        // Skips folders already added by the other query.
                        if (!results.contains(file)) {
                            results.add(new File(path));
                        }
                    }
                    // keep the grid view position after updating the content
                    int position = gridView.getFirstVisiblePosition();
                    // The task's adapter wraps the same results list, so invalidating it redraws
                    // the merged folders, whether or not onPostExecute has cached it yet.
                    adapter.notifyDataSetInvalidated();
                    gridView.setSelection(position);

                }
            };
        }
    }

    private class FileAdapter extends BaseAdapter {

        private ArrayList files;
        private LayoutInflater inflater = null;

        public FileAdapter(ArrayList files) {
            // The list is kept by reference, so changes the load task makes to it show once the
            // adapter is invalidated.
            this.files = files;
        }

        @Override
        public File getItem(int position) {
            return (File) files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (inflater == null) {
                // The inflater is fetched lazily from the first parent's context.
                inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            View itemView = convertView;
            if (itemView == null) {
                // Recycled item views are reused as they are, so each branch below sets the icon
                // it needs.
                itemView = inflater.inflate(R.layout.video_grid, null);
            }
            File file = getItem(position);

            // Folders get a fixed folder icon. Files first get a placeholder video icon and then
            // pass their decoded file URI to the shared image loader for that image view.
            if (file.isDirectory()) {
                ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView1);
                imageView.setImageResource(R.drawable.ic_videogrid_folder);
            } else {
                itemView.findViewById(R.id.imageView2).setVisibility(View.GONE);
                final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView1);
                imageView.setImageResource(R.drawable.ic_videogrid_video);
                String uri = Uri.decode(Uri.fromFile(file).toString());
                ImageLoaderHolder.getImageLoader(BaseVideoFragment.this.getActivity()).displayImage(uri, imageView);
            }
            TextView textView = (TextView) itemView.findViewById(R.id.textView1);
            textView.setText(getItem(position).getName());

            return itemView;
        }


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the progress bar and grid already exist. The thread-pool
        // executor lets this task run alongside other AsyncTasks rather than queuing behind them.
        progressBar.setVisibility(View.VISIBLE);
        new FileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The budget is in kilobytes: a twelfth of the heap limit. For example, 256 MB of max
        // memory gives 262144 / 12 = 21845 KB.
        final int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 12;
        thumbnailCache = new LruCache<String, Bitmap>(maxSize) {
            protected int bitmapSize(String key, Bitmap bitmap) {
                // Reported in kilobytes to match the cache's maximum size.
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }


        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_select_page, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        gridView = (GridView) view.findViewById(R.id.primary_grid);
        // The folder list and an opened folder's files share this one grid.
        gridView.setNumColumns(2);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the adapter currently on the grid, which is either the folder list or an
                // opened folder's files.
                Adapter adapter = parent.getAdapter();
                File file = (File) adapter.getItem(position);
                if (file.isDirectory()) {
                    // Remembers the clicked folder's position so onBackPressed can return to it.
                    lastPosition = position;
                    loadDirectory(file);
                } else {
                    Intent intent = new Intent();
                    ArrayList<String> items = new ArrayList<String>();
                    // The playlist is rotated to start at the clicked entry and wrap round. With
                    // four entries and position 2, the order is 2, 3, 0, 1.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        items.add(adapter.getItem((position + i) % adapter.getCount()).toString());
                    }
                    // The clicked file goes in as the intent data and the whole playlist as a
                    // string list extra. The cast below requires the host activity to be a
                    // VideoSelectActivity.
                    intent.setData(Uri.fromFile(file));
                    intent.putStringArrayListExtra("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key", items);
                    ((VideoSelectActivity) BaseVideoFragment.this.getActivity()).handleIncomingIntent(intent);
                }
            }
        });
        ((ViewGroup) gridView.getParent()).removeView(gridView);
        // The grid is detached from the inflated layout so it can be the fragment's root, since a
        // view with a parent cannot be attached elsewhere.
        return gridView;
    }
}
