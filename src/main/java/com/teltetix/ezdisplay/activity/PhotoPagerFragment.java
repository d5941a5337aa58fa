/*
 * Pages through a list of media items in a ViewPager, one SimplePhotoViewerFragment per page, and
 * can advance the pages on a timer as a slideshow. Items come either from a MediaSet looked up by
 * the "media-set-path" argument or from setMediaItems. The adapter creates or reuses page
 * fragments cached in a SparseArray keyed by position. When the primary page changes, its load is
 * posted to the pager so only the latest selection loads, and other cached pages cancel their
 * loading. Content-dirty callbacks and onResume reload the set and, when its data version changed,
 * refresh the cached pages and try to keep the same item in view.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.core.view.MenuItemCompat;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.DeviceUtils;
import app.util.LogUtil;
import analytics.GaTracker;
import app.config.FeatureFlags;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.data.ContentListener;
import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.actions.gallery3d.data.Path;
import com.teltetix.mitenor.R;

import java.util.ArrayList;

public class PhotoPagerFragment extends SketchFragment implements ViewPager.OnPageChangeListener,
         ContentListener, WifiDisplayFragment.WifiDisplayListener {
    private static final String TAG = "PhotoPagerFragment";
    /**
     * Page fragments keyed by pager position; getItem adds entries and destroyItem removes them,
     * so it tracks the pages the adapter currently keeps.
     */
    private SparseArray fragments = new SparseArray();
    private PagerAdapter pagerAdapter;
    private ViewPager pager;
    private MediaSet mediaSet;
    /**
     * Source of getCount and of each page's content uri; replaced whole on reload and cleared in
     * onDestroyView.
     */
    private ArrayList mediaItems;
    private int currentIndex;
    /**
     * Data version of mediaSet at the last load; reloadDataIfNeeded compares against it and skips
     * all work when it is unchanged.
     */
    private long dataVersion;
    private int scrollState;
    /**
     * The load most recently posted to the pager, kept so a newer selection can remove it before
     * it runs.
     */
    private PhotoPagerFragment.LoadImageRunnable pendingLoad;
    /**
     * Milliseconds between slideshow steps; the speed radio group sets 3000, 5000 or 10000.
     */
    private int slideDelay = 5000;
    boolean slideshowRunning = false;
    private SlideshowRunnable slideshowRunnable;
    private MenuItem slideMenuItem;

    /**
     * Set in onDestroyView and cleared at the end of onCreateView; a posted load that runs after
     * teardown checks it and does nothing.
     */
    private boolean viewDestroyed;


    public class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Starts at -1 so the first setPrimaryItem call always loads; later calls for the same
         * page are skipped by the comparison below.
         */
        private int primaryPosition = -1;
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the cache in step with the pager, so getItem builds a fresh fragment when the
            // position comes back.
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            LogUtil.logVerbose(TAG, "setPrimaryItem:" + position);
            super.setPrimaryItem(container, position, object);
            if (primaryPosition != position) {
                primaryPosition = position;
                loadPrimaryImage(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            LogUtil.logVerbose(TAG, "getItem:" + position);
            SimplePhotoViewerFragment frag = (SimplePhotoViewerFragment)fragments.get(position);
            MediaItem item = (MediaItem)mediaItems.get(position);
            // A new fragment gets a copy of this fragment's arguments plus the page's content uri;
            // a cached one is only pointed at the item now at that position, which matters after a
            // reload shifts items.
            if (frag == null) {
                frag = new SimplePhotoViewerFragment();
                fragments.put(position, frag);
                Bundle arg = new Bundle(getArguments());
                arg.putParcelable("content_uri", item.getContentUri());
                frag.setArguments(arg);
            } else {
                frag.setImageUri(item.getContentUri());
            }
            return frag;
        }
    }

    private class LoadImageRunnable implements Runnable {
        private final int position;

        public LoadImageRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            loadPrimaryImageNow(position);
            pendingLoad = null;
        }
    }

    /**
     * Removing the earlier callback before posting means that quick selections, e.g. page 3 and
     * then page 4 before the first post has run, load only page 4.
     */
    private void loadPrimaryImage(int position) {
        LogUtil.logVerbose(TAG, "loadPrimaryImage:" + position);
        if (pendingLoad != null) {
            pager.removeCallbacks(pendingLoad);
        }
        pendingLoad = new LoadImageRunnable(position);
        pager.post(pendingLoad);
    }

    /**
     * Stops the slideshow, drops any queued load and asks each cached page to clean up;
     * onDestroyView calls it before the cache is cleared.
     */
    private void releaseFragments() {
        stopSlideshow();
        if (pendingLoad != null) {
            pager.removeCallbacks(pendingLoad);
        }
        for (int i = 0 ; i < fragments.size() ; i++) {
            SimplePhotoViewerFragment fragment = (SimplePhotoViewerFragment) fragments.get(i);
            if (fragment != null) {
                fragment.cleanUp();
            }
        }
    }

    /**
     * Loads the selected page, passing true when animation is disabled, and cancels loading on
     * every other cached page so only the selected one keeps loading.
     */
    private void loadPrimaryImageNow(int position) {
        if (!viewDestroyed) {
            LogUtil.logVerbose(TAG, "loadPrimaryImageImp:" + position);
            SimplePhotoViewerFragment frag = (SimplePhotoViewerFragment)fragments.get(position);
            if (frag != null) {
                frag.loadImage(!isAnimationEnabled());
            }
            for (int i = 0 ; i < fragments.size() ; i ++) {
                if (i != position) {
                    SimplePhotoViewerFragment fragment = (SimplePhotoViewerFragment) fragments.get(i);
                    if (fragment != null) {
                        fragment.cancelLoading();
                    }
                }
            }
        }
    }

    private DataManager getDataManager2() {
        return ((GalleryApp) getActivity().getApplication()).getDataManager();
    }

    @Override
    public boolean isAnimationEnabled() {
        return FeatureFlags.isAnimationEnabled();
    }

    @Override
    protected boolean allowsSlideMenu() {
        return true;
    }

    @Override
    public boolean isSlideshowAllowed() {
        return false;
    }

    public void setMediaItems(ArrayList mediaItems) {
        this.mediaItems = mediaItems;
    }

    /**
     * Returns null past the end of the list, which restoreCurrentItem treats as nothing to
     * restore.
     */
    private Path getMediaItemAt(int index) {
        if (index < this.mediaItems.size()) {
            return ((MediaItem) this.mediaItems.get(index)).getPath();
        } else {
            return null;
        }
    }

    /**
     * Points each cached page at the item now at its position; pages whose position lies beyond
     * the new list size are left as they were.
     */
    private void refreshFragmentItems() {
        for (int i = 0 ; i < fragments.size() ; i ++) {
            SimplePhotoViewerFragment frag = (SimplePhotoViewerFragment)fragments.get(i);
            if (frag != null && i < mediaItems.size()) {
                MediaItem item = (MediaItem)mediaItems.get(i);
                if (item != null) {
                    frag.setImageUri(item.getContentUri());
                }
            }
        }
    }

    /**
     * MediaSet.reload returns the set's current data version, and the list is fetched again only
     * when that differs from the stored one. The focused item's path is captured before the list
     * is replaced, so restoreCurrentItem can ask the set for its new index.
     */
    private void reloadDataIfNeeded() {
        if (mediaSet != null) {
            long new_dataVersion = mediaSet.reload();
            LogUtil.logVerbose(TAG, "reloadDataIfNeeded old version:" + dataVersion + ", new version:" + new_dataVersion);
            if (new_dataVersion != dataVersion) {
                dataVersion = new_dataVersion;
                Path currentFocus = getMediaItemAt(pager.getCurrentItem());
                mediaItems = mediaSet.getMediaItem(0, mediaSet.getMediaItemCount());
                LogUtil.logVerbose(TAG, "reload data mediaItems size:" + mediaItems.size());
                refreshFragmentItems();
                // Cached pages are re-pointed before notifyDataSetChanged, so pages the pager
                // keeps show the new items.
                pagerAdapter.notifyDataSetChanged();
                restoreCurrentItem(currentFocus);
            }
        }
    }

    private void restoreCurrentItem(Path currentFocus) {
        if (currentFocus != null) {
            // The current position is passed to the index search as a hint; -1 means not found,
            // and the pager stays where it is.
            int index = mediaSet.getIndexOfItem(currentFocus, pager.getCurrentItem());
            if (index != -1)
                pager.setCurrentItem(index);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.photo_pager;
    }

    @Override
    public void onContentDirty() {
        LogUtil.logVerbose(TAG, "onContentDirty");
        reloadDataIfNeeded();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While no sketch is shown, the sketch item is removed and the slide item is shown with
        // its speed and stop controls.
        if (!isSketchVisible()) {
            menu.removeItem(R.id.menu_sketch);
            slideMenuItem = menu.findItem(R.id.menu_slide);
            slideMenuItem.setVisible(true);
            setupSlideControls();

            // Collapsing the slide action view shows the sketch item again and stops the
            // slideshow; expanding it hides the sketch item.
            MenuItemCompat.setOnActionExpandListener(slideMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    sketchMenuItem.setVisible(true);
                    stopSlideshow();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    sketchMenuItem.setVisible(false);
                    return true;
                }
            });
            // Keeps the slide controls expanded when the menu is rebuilt while a slideshow is
            // running.
            if (slideshowRunning)
                slideMenuItem.expandActionView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setContentListener(this);

        pager = (ViewPager) view.findViewById(R.id.pager);
        if (DeviceUtils.isTablet(getActivity()))
            pager.setPageMargin(20);
        pagerAdapter = new PagerAdapter(getFragmentManager());
        Bundle arg = getArguments();
        // Without a media set path, mediaItems must already have been supplied through
        // setMediaItems, since getCount reads it.
        if (arg.containsKey("media-set-path")) {
            mediaSet = getDataManager2().getMediaSet(arg.getString("media-set-path"));
            // The version is recorded before the listener is registered, so the first dirty
            // callback compares against this load.
            dataVersion = mediaSet.getDataVersion();
            mediaSet.addContentListener(this);
            setMediaItems(mediaSet.getMediaItem(0, mediaSet.getMediaItemCount()));
        }

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // index-hint picks the starting page; getInt gives 0 when it is absent.
        currentIndex = arg.getInt("index-hint");
        pager.setCurrentItem(currentIndex);
        viewDestroyed = false;
        return view;
    }

    @Override
    public void onDestroyView() {
        // Set first, so a load already posted to the pager becomes a no-op.
        viewDestroyed = true;
        LogUtil.logVerbose(TAG, "onDestroyView");
        releaseFragments();
        mediaItems.clear();
        fragments.clear();
        // The field is nulled before the listener is removed, so a reloadDataIfNeeded call in
        // between returns early.
        MediaSet set = mediaSet;
        if (set != null) {
            mediaSet = null;
            set.removeContentListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Schedules the first slideshow step slideDelay after the tap and hides the sketch item;
        // this method returns false for every item.
        if (item.getItemId() == R.id.menu_slide) {
            GaTracker.sendEvent("mitenor", "function", "photoslideshow");
            slideshowRunning = true;
            sketchMenuItem.setVisible(false);
            slideshowRunnable = new SlideshowRunnable();
            pager.postDelayed(slideshowRunnable, slideDelay);
            return false;
        } else if (item.getItemId() == R.id.menu_sketch) {
            slideMenuItem.setVisible(false);
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.logVerbose(TAG, "onPageScrollStateChanged:" + state);
        // With animation enabled, a drag pauses capture and cancels loading on every cached page,
        // and capture restarts once scrolling is idle; the settling state changes nothing.
        scrollState = state;
        if (isAnimationEnabled()) {
            if (scrollState == ViewPager.SCROLL_STATE_DRAGGING) {
                captureView.pauseCapture();
                for (int i = 0 ; i < fragments.size() ; i ++) {
                    SimplePhotoViewerFragment fragment = (SimplePhotoViewerFragment) fragments.get(i);
                    if (fragment != null) {
                        fragment.cancelLoading();
                    }
                }
            } else if (scrollState == ViewPager.SCROLL_STATE_IDLE)
                captureView.startCapture();
        }
    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.logVerbose(TAG, "onPageSelected:" + position);
        // Keeps currentIndex in step with swipes, so the next slideshow step continues from the
        // page the user chose.
        synchronized (this) {
            currentIndex = position;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload is delayed 100 ms on the pager's queue instead of running inside onResume.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadDataIfNeeded();
            }
        }, 100);
    }

    /**
     * Each step moves to the next page, wrapping past the last, e.g. index 4 of 5 goes to 0, then
     * reposts itself. The next delay subtracts the time this step took, keeping steps about
     * slideDelay apart. It stops rescheduling once slideshowRunning is false or the fragment is
     * detached.
     */
    private class SlideshowRunnable implements Runnable {
        @Override
        public void run() {
            if (slideshowRunning && isAdded()) {
                long start = System.currentTimeMillis();
                synchronized (this) {
                    if (pagerAdapter.getCount() > 0) {
                        currentIndex = (currentIndex + 1) % pagerAdapter.getCount();
                        pager.setCurrentItem(currentIndex, true);
                    }
                }
                pager.postDelayed(this, slideDelay - (System.currentTimeMillis() - start));
            }
        }
    }

    /**
     * Wires the expanded slide action view: the stop button ends the slideshow and collapses the
     * view, and the radio group changes slideDelay, which applies from the next repost.
     */
    private void setupSlideControls() {
        View expandedView = slideMenuItem.getActionView();
        ImageView stopSlideBtn =(ImageView) expandedView.findViewById(R.id.slide_stop);
        stopSlideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideshowRunning = false;
                slideMenuItem.collapseActionView();
                // The runnable held in slideshowRunnable reposts itself, so removing it cancels
                // the pending step.
                pager.removeCallbacks(slideshowRunnable);
            }
        });
        final RadioGroup radioGroup = (RadioGroup)expandedView.findViewById(R.id.radio_group_speed);

        // When the short interval is hidden, the medium button takes the left-edge selector
        // background in its place.
        if (FeatureFlags.isShortSlideIntervalHidden()) {
            radioGroup.findViewById(R.id.radio_short).setVisibility(View.GONE);
            radioGroup.findViewById(R.id.radio_medium).setBackgroundResource(R.drawable.sketch_option_left_selector);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.radio_short:
                        slideDelay = 3000;
                        break;
                    case R.id.radio_long:
                        slideDelay = 10000;
                        break;
                    case R.id.radio_medium:
                        slideDelay = 5000;
                        break;
                }
            }
        });
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu rebuild the slide item after the running
     * flag is cleared.
     */
    private void stopSlideshow() {
        slideshowRunning = false;
        pager.removeCallbacks(slideshowRunnable);
        getActivity().invalidateOptionsMenu();
    }

}
