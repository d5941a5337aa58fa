/*
 * Abstract host for a folder browser. pushFolder saves the path in SharedPreferences, then builds
 * a FileListFragment wired to this container as its path filter, file filter, icon provider and
 * click listener. It replaces the container view with that fragment on the back stack and pushes
 * it on fragmentStack. Clicking a directory, in the list or in the storage selection, pushes
 * another folder. Back pops both the FragmentManager stack and fragmentStack while more than one
 * folder is open. Subclasses name the preferences file and may narrow the accepted paths or change
 * the container.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import app.filebrowser.FileListAdapter;

import com.teltetix.mitenor.R;

import java.io.File;
import java.util.Stack;

/**
 * This class is to handle the file list items in an independent fragment.
 */
public abstract class FileListContainerFragment extends Fragment implements
        FileListFragment.FileAcceptFilter,
        FileListFragment.FileClickListener,
        FileListAdapter.IconProvider,
        BackPressHandler,
        StorageListFragment.StorageSelectionListener {
    private Fragment currentFragment;
    /**
     * Mirrors the folders added to the fragment back stack; it is pushed only by pushFolder and
     * popped only by onBackPressed.
     */
    private Stack fragmentStack = new Stack();
    protected int getContainerId() {
        return R.id.root_view;
    }
    protected abstract String getPreferencesName();
    protected boolean acceptPath(String path) {
        return true;
    }
    protected Fragment getCurrentFragment() {
        // java.util.Stack.peek throws EmptyStackException if no folder has been pushed.
        return (Fragment) fragmentStack.peek();
    }

    private FileListFragment openFolder(String path, boolean isSwitchFolder) {
        saveLastFolder(path);

        // Create the fragment and navigate to the given folder.
        FileListFragment fragment = new FileListFragment();
        // Routes the list fragment's path check to acceptPath so subclasses decide when the folder
        // path becomes the title.
        fragment.setPathFilter(new PathFilter() {
            @Override
            public boolean accept(String path) {
                return acceptPath(path);
            }
        });
        fragment.setItemClickListener(this);
        fragment.setFileFilter(this);
        fragment.setAdapterListener(this);
        Bundle args = new Bundle();
        args.putString("current_folder", path);
        fragment.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(getContainerId(), fragment);

        // Adding transaction to back stack will allow user to navigate within file folder with
        // Android back key.
        if (isSwitchFolder) {
            // Without this, back would leave the folder instead of returning to the previous one.
            transaction.addToBackStack(null);
        }
        transaction.commit();
        return fragment;
    }
    private void saveLastFolder(String folder) {
        Context ctx = getActivity();
        SharedPreferences prefs = ctx.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_visited_folder", folder);
        // commit writes synchronously, so the folder is saved before the transaction runs.
        editor.commit();
    }

    @Override
    public boolean onBackPressed() {
        // Example: after pushing A then B the size is 2, so back pops B and returns true; at size
        // 1 it returns false and the caller handles back.
        if (fragmentStack.size() <= 1) {
            return false;
        }
        Fragment activeFragment = getCurrentFragment();
        // A hidden current folder does not consume back.
        if (activeFragment.isVisible()) {
            getFragmentManager().popBackStack();
            fragmentStack.pop();
            return true;
        }
        return false;
    }

    @Override
    public void onFileClicked(FileListFragment listFragment, File file) {
        if (file.isDirectory()) {
            pushFolder(file.getAbsolutePath());
        }
    }

    @Override
    public void onFileSelected(StorageListFragment storageListFragment, File file) {
        if (file.isDirectory()) {
            pushFolder(file.getAbsolutePath());
        }
    }

    public void pushFolder(String path) {
        fragmentStack.push(openFolder(path, true));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes currentFragment only once this fragment is detached.
        if (this.isDetached() && currentFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(currentFragment);
            transaction.commit();
            currentFragment = null;
        }
    }

    private static final String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    public interface PathFilter {
        public boolean accept(String path);
    }

    public interface FileNameFilter {
        public boolean accept(String name);
    }
}
