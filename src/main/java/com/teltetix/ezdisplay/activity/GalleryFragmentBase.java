/*
 * Hosts a GL-rendered gallery state stack inside a Fragment and acts as the
 * AbstractGalleryActivityInterface that gallery states use to reach the context, data manager,
 * thread pool, GL root and action bar. Lifecycle callbacks forward to the StateManager and
 * DataManager while holding the GL root's render-thread lock around each call. onStop saves the
 * state stack into a bundle and destroys it. onStart or onActivityCreated later restores the stack
 * from that bundle, or from the framework's saved state; when neither exists, the subclass's
 * startInitialState runs. A global layout listener pushes the GL view below an overlaying action
 * bar.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;

import com.actions.gallery3d.app.AbstractGalleryActivityInterface;
import com.actions.gallery3d.app.GalleryActionBar;
import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.app.OrientationManager;
import com.actions.gallery3d.app.StateManager;
import com.actions.gallery3d.app.TransitionStore;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.DataStore;
import com.actions.gallery3d.data.Releasable;
import com.actions.gallery3d.ui.GLRootView;
import com.actions.gallery3d.ui.GLRoot;
import com.teltetix.mitenor.R;

import galleryutil.PanoramaHelpers.PanoramaViewHelper;
import galleryutil.ThreadPool;

public abstract class GalleryFragmentBase extends Fragment implements AbstractGalleryActivityInterface, BackPressHandler {
    /**
     * Accepts null because the album and bitmap caches released in onPause may not exist.
     */
    private static void release(Releasable r) {
        if (r != null) r.release();
    }
    /**
     * Set in onCreateView and cleared in onDestroyView; onPause, onResume, onStop and
     * onActivityCreated dereference it unchecked, so they rely on the view existing.
     */
    private GLRootView glRootView;
    private StateManager stateManager;
    private GalleryActionBar actionBar;
    private OrientationManager orientationManager;
    private TransitionStore transitionStore = new TransitionStore();
    private PanoramaViewHelper panoramaViewHelper;
    /**
     * Filled in onStop and consumed by whichever of onStart or onActivityCreated runs next; each
     * clears it so the same bundle is restored at most once.
     */
    private  Bundle savedState;




    @Override
    public boolean onBackPressed() {
        // Consumes the back press only when more than one state is stacked; with a single state it
        // returns false so the caller handles back itself.
        if (getStateManager().getStateCount() > 1) {
            GLRoot root = getGLRoot();
            root.lockRenderThread();
            try {
                getStateManager().onBackPressed();
            } finally {
                root.unlockRenderThread();
            }
            return true;
        }
        return false;
    }

    @Override
    public Context getAndroidContext() {
        return getActivity();
    }

    @Override
    public DataManager getDataManager() {
        // Requires the host Application to be a GalleryApp, otherwise the cast throws
        // ClassCastException.
        return ((GalleryApp) getActivity().getApplication()).getDataManager();
    }

    @Override
    public GLRoot getGLRoot() {
        return glRootView;
    }

    @Override
    public GalleryActionBar getGalleryActionBar() {
        // Created lazily on first request and then reused for this fragment instance.
        if(actionBar==null) actionBar = new GalleryActionBar(this);
        return actionBar;
    }

    @Override
    public Looper getMainLooper() {
        return getActivity().getMainLooper();
    }

    @Override
    public OrientationManager getOrientationManager() {
        return orientationManager;
    }

    @Override
    public PanoramaViewHelper getPanoramaViewHelper() {
        return panoramaViewHelper;
    }

    /**
     * Synchronized so two first callers cannot each create a separate StateManager.
     */
    @Override
    public synchronized StateManager getStateManager() {
        if (stateManager == null) {
            stateManager = new StateManager(this);
        }
        return stateManager;
    }

    @Override
    public ThreadPool getThreadPool() {
        return ((GalleryApp) getActivity().getApplication()).getThreadPool();
    }

    @Override
    public TransitionStore getTransitionStore() {
        return transitionStore;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both helpers are created here, so onPause, onStart and onStop, which use them unchecked,
        // depend on this having run.
        orientationManager = new OrientationManager(getActivity());
        panoramaViewHelper = new PanoramaViewHelper(getActivity());
        panoramaViewHelper.init();
        // Restore precedence: the framework bundle wins, then the bundle kept from onStop, and
        // only with neither does the subclass start a fresh state.
        if (savedInstanceState != null) {
            getStateManager().restoreFromState(savedInstanceState);
        } else if (savedState != null) {
            // restore the state saved in onStop
            getStateManager().restoreFromState(savedState);
            savedState = null;
        } else {
            startInitialState();
        }

        // Registered here and removed in onDestroyView, matching the lifetime of the GL view.
        glRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        stateManager.onConfigurationChange(config);
        getGalleryActionBar().onConfigurationChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery, container, false);
        // The layout listener later casts this view's layout params to
        // RelativeLayout.LayoutParams, so its parent in the layout must be a RelativeLayout.
        glRootView = (GLRootView) view.findViewById(R.id.gl_root_view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lock renderThread before call onDestroy of all state(s).
        if (glRootView != null) glRootView.lockRenderThread();
        // onDestroyView runs before onDestroy, so glRootView is usually already null here and the
        // lock is skipped.
        try {
            getStateManager().destroy();
        } finally {
            if (glRootView != null) glRootView.unlockRenderThread();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        glRootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        // Nulling the field lets the layout listener, onDestroy and onSaveInstanceState detect
        // that the view is gone.
        glRootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause order is orientation, GL view, then states and data under the lock, with caches
        // released after unlocking; onResume runs the same steps in reverse.
        orientationManager.pause();
        glRootView.onPause();
        glRootView.lockRenderThread();
        try {
            getStateManager().pause();
            getDataManager().pause();
        } finally {
            glRootView.unlockRenderThread();
        }
        release(DataStore.getAlbumCache());
        release(DataStore.getBitmapCache());
        // Unlike the other two caches, the tile cache is released without a null check.
        DataStore.getTileCache().release();
    }

    @Override
    public void onResume() {
        super.onResume();
        glRootView.lockRenderThread();
        try {
            getStateManager().resume();
            getDataManager().resume();
        } finally {
            glRootView.unlockRenderThread();
        }
        glRootView.onResume();
        orientationManager.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guarded because state can be saved after the view has been destroyed.
        if (glRootView != null) glRootView.lockRenderThread();
        try {
            super.onSaveInstanceState(outState);
            getStateManager().saveState(outState);
        } finally {
            if (glRootView != null) glRootView.unlockRenderThread();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers a restart where the view survived: the stack destroyed in onStop is rebuilt here,
        // and nulling the bundle stops onActivityCreated from restoring it again.
        if (savedState != null) {
            // restore the state saved in onStop
            getStateManager().restoreFromState(savedState);
            savedState = null;
        }
        panoramaViewHelper.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        panoramaViewHelper.stop();
        glRootView.lockRenderThread();
        // A new bundle each stop; after save and destroy the stack stays empty until onStart or
        // onActivityCreated restores it.
        savedState = new Bundle();
        try {
            getStateManager().saveState(savedState);
            getStateManager().destroy();
        } finally {
            glRootView.unlockRenderThread();
        }
    }

    /**
     * Pushes the first state; called only when there is no saved bundle to restore.
     */
    protected abstract void startInitialState();

    // Keeps the GL view below the action bar when the action bar overlays the content.
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout passes can arrive after detach or after the view is destroyed, so both are
            // checked.
            if(getActivity() == null || glRootView == null) return;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) glRootView.getLayoutParams();
            int topMargin = 0;
            // The margin equals the action bar height only with an overlay window and a visible
            // bar of non-zero height, else 0; e.g. a showing 56 px bar gives topMargin 56, a
            // hidden one gives 0.
            if (getActivity().getWindow().hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
                int actionBarHeight = getActivity().getActionBar().getHeight();
                if (getActivity().getActionBar().isShowing() && actionBarHeight != 0)
                    topMargin = actionBarHeight;
            }
            // setLayoutParams requests another layout pass that fires this listener again, so
            // params are set only on change to stop a loop.
            if (topMargin != lp.topMargin) {
                lp.topMargin = topMargin;
                glRootView.setLayoutParams(lp);
            }

        }
    };
}
