/*
 * Lists the entries of the folder named by the "current_folder" argument, filtered through accept,
 * in a FileListAdapter with an optional parent item. Clicks go to the item click listener, and the
 * parent item is turned into the parent directory. While started, the action bar title shows the
 * folder path if the path filter accepts it; onStop clears the title. The owner sets filters and
 * listeners before the fragment reaches onActivityCreated.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.filebrowser.FileListAdapter;

import com.teltetix.mitenor.R;

import java.io.File;
import java.io.FileFilter;

public class FileListFragment extends ListFragment implements
        FileFilter {
    public interface FileClickListener {
        void onFileClicked(FileListFragment listFragment, File file);
    }
    public interface FileAcceptFilter {
        boolean acceptFile(File file);
    }

    private FileListAdapter adapter;
    private FileListAdapter.IconProvider adapterListener;
    private String getCurrentFolder() {
        return getArguments().getString("current_folder");
    }

    private FileAcceptFilter fileFilter;
    private FileListContainerFragment.PathFilter pathFilter;
    private FileListFragment.FileClickListener itemClickListener;

    /**
     * With no filter set, every path is accepted.
     */
    private boolean isPathAccepted(String path) {
        if (pathFilter != null) {
            return pathFilter.accept(path);
        }
        return true;
    }

    /**
     * Passed to listFiles as the FileFilter. Without a FileAcceptFilter, hidden files are left
     * out.
     */
    @Override
    public boolean accept(File file) {
        if (fileFilter != null) {
            return fileFilter.acceptFile(file);
        } else {
            return !file.isHidden();
        }
    }

    public void setFileFilter(FileAcceptFilter filter) {
        this.fileFilter = filter;
    }

    public void setPathFilter(FileListContainerFragment.PathFilter filter) {
        this.pathFilter = filter;
    }

    public void setAdapterListener(FileListAdapter.IconProvider listener) {
        adapterListener = listener;
        // The adapter exists only after onActivityCreated, so a later call updates it directly.
        if (adapter != null) {
            adapter.setIconProvider(listener);
        }
    }
    public void setItemClickListener(FileClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new FileListAdapter(getActivity(),
                R.layout.file_list_item,
                R.id.text1);
        adapter.setIconProvider(adapterListener);
        File lastFolder = new File(getCurrentFolder());
        File parentFolder = lastFolder.getParentFile();
        // A root folder such as "/" has no parent, so no parent item is shown.
        adapter.setShowParentItem(parentFolder != null);
        // listFiles returns null when the path is not a readable directory, which leaves the list
        // empty.
        File[] listItems = lastFolder.listFiles(this);
        if (listItems != null)
            adapter.addAll(listItems);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File file = adapter.getItem(position);
        if (null == file) {
            // The null file refers to the parent folder item
            File currentFolder = new File(getCurrentFolder());
            file = currentFolder.getParentFile();
        }
        // At the root the parent is null, so clicking the parent item does nothing.
        if (file != null && itemClickListener != null) {
            itemClickListener.onFileClicked(this, file);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isPathAccepted(getCurrentFolder())) {
            // The cast requires the host to be an AppCompatActivity.
            AppCompatActivity ctx = (AppCompatActivity) this.getActivity();
            ctx.getSupportActionBar().setTitle(getCurrentFolder());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The empty path goes through the same filter to decide whether to clear the title.
        if (isPathAccepted("")) {
            AppCompatActivity ctx = (AppCompatActivity) this.getActivity();
            ctx.getSupportActionBar().setTitle("");
        }
    }
}
