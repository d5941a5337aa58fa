/*
 * Lists storage roots for selection. Default storage paths are added first, followed by
 * non-primary mounted storages whose path is not already a default, compared case-insensitively.
 * Tapping an entry passes its File to the selection listener when one is present. A global layout
 * listener is registered once the list view exists and removed in onDestroyView. It keeps the
 * list's top margin equal to the action bar height while the bar overlays the content. The action
 * bar title is set on start and cleared on stop, each gated by the optional name filter.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import common.MountedStorages;
import common.StorageDirs;

import com.teltetix.mitenor.R;

import app.filebrowser.FileListAdapter;

import java.io.File;
import java.util.List;

public class StorageListFragment extends ListFragment {

    public static interface StorageSelectionListener{
        void onFileSelected(StorageListFragment fragment, File f);
    }

    private StorageSelectionListener l;

    private FileListAdapter adapter;
    private FileListContainerFragment.FileNameFilter filter;
    private ListView listView;

    public StorageListFragment () {
        super();
    }

    /**
     * With no filter every name passes.
     */
    private boolean shouldShow(String name) {
        if (filter != null) return filter.accept(name);
        return true;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        adapter = new FileListAdapter(getActivity(), R.layout.file_list_item, R.id.text1);
        adapter.setShowParentItem(false);

        StorageDirs.refresh();
        // The same StorageDirs.paths list is both listed here and used below to skip mounted
        // storages that duplicate a default.
        for(String path : StorageDirs.paths) {
            File file = new File(path);
            adapter.add(file);
        }

        List<MountedStorages.StorageEntry> nonDefaultStorages = MountedStorages.getAll();
        // A null or empty result leaves only the default paths in the list.
        if (nonDefaultStorages != null && nonDefaultStorages.size() > 0) {
            for(MountedStorages.StorageEntry storage : nonDefaultStorages) {
                if (!storage.isPrimary) {
                    // Only list storages that are not already among the default paths.
                    boolean isStorageNew = true;
                    // Scanning continues after a match; any single match marks the storage as a
                    // duplicate.
                    for (String defaultPath: StorageDirs.paths) {
                        if (defaultPath.equalsIgnoreCase(storage.path)) {
                            isStorageNew = false;
                        }
                    }
                    if (isStorageNew)
                        adapter.add(new File(storage.path));
                }
            }
        }


        setListAdapter(adapter);
        listView = getListView();
        // Registered here because getListView needs the view created in onCreateView; the same
        // listener instance must be passed when removing it.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fileList = inflater.inflate(R.layout.file_list, container, false);
        return fileList;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // listView is nulled after removal, which the listener's own null check also relies on.
        listView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        listView = null;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps on null items, or with no listener, do nothing.
        File f = adapter.getItem(position);
        if (f != null && this.l != null) {
            this.l.onFileSelected(this, f);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The title is set only when the filter accepts "Strorages"; with no filter it always is.
        if (shouldShow("Strorages"))
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Storages");
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (shouldShow(""))
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
    }
    
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        
        @Override
        public void onGlobalLayout() {
            // Skips work once the view is gone or the fragment is detached.
            if (listView == null || getActivity() == null) return;
            // The cast requires the list view's parent to be a FrameLayout.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) listView.getLayoutParams();
            int topMargin = 0;
            // Keep the list below an overlaying action bar.
            if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
                // For example, an overlaying bar 56 px high that is showing gives a margin of 56;
                // a hidden bar gives 0.
                if (getActivity().getActionBar().isShowing()) {
                    topMargin = getActivity().getActionBar().getHeight();
                }
            }
            // Params are reassigned only on change, because setLayoutParams requests another
            // layout, which would otherwise call this listener again on every pass.
            if (topMargin != lp.topMargin) {
                lp.topMargin = topMargin;
                listView.setLayoutParams(lp);
            }
        }
    };
}
