/*
 * Concrete gallery fragment that opens an album-set page in content-picking mode and routes the
 * options menu through the state stack. Menu creation and item handling both go to the
 * StateManager, and item selection runs under the GL render-thread lock like the base class's
 * lifecycle calls.
 */
package com.teltetix.ezdisplay.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.actions.gallery3d.app.AlbumSetPage;
import com.actions.gallery3d.data.DataStore;
import com.actions.gallery3d.data.MediaPath;
import com.actions.gallery3d.ui.GLRoot;

public class GalleryPickerFragment extends GalleryFragmentBase {
    @Override
    protected void startInitialState() {
        // Starting arguments: "get-contents" true, "type-bits" 5, and the top set path built from
        // the same 5, so the two values must stay in step.
        Bundle data = new Bundle();
        data.putBoolean("get-contents", true);
        data.putInt("type-bits", 5);
        data.putString("media-path",
                getDataManager().getTopSetPath(5));
        getStateManager().startState(AlbumSetPage.class, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Delivered content is ignored; the body is empty.
     */
    @Override
    public void onGetContent(DataStore dataStore, MediaPath uri, int type) {

    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getStateManager().createOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GLRoot root = getGLRoot();
        root.lockRenderThread();
        try {
            // The finally block still unlocks after the return value is computed.
            return getStateManager().itemSelected(item);
        } finally {
            root.unlockRenderThread();
        }
    }


}
