/*
 * Gallery screen on top of GalleryFragmentBase. It starts in an album-set page in get-content
 * mode. When an item is picked, it opens a PhotoPagerFragment for that item on the back stack,
 * passing a copy of this fragment's arguments plus the device info and media paths. Sketch state
 * changes from the pager are forwarded to the SketchListener, and each pick notifies the
 * PhotoPickedListener. Back first collapses an expanded sketch menu in the pager.
 */
package com.teltetix.ezdisplay.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.actions.gallery3d.app.AbstractGalleryActivityInterface;
import com.actions.gallery3d.app.AlbumSetPage;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaSet;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.ezdisplay.view.SketchView;

import device.DeviceManager;

public class GalleryFragment extends GalleryFragmentBase implements
        AbstractGalleryActivityInterface,
        BackPressHandler,
        SketchFragment.SketchStateListener {
    private PhotoPagerFragment photoPagerFragment;

    SketchListener sketchListener;
    PhotoPickedListener photoPickedListener;
    DeviceInfo deviceInfo;

    @Override
    public boolean onBackPressed() {
        // While the pager is added and its menu is collapsed, this returns false so the caller
        // handles back; the base class is used only when no pager is added.
        if (photoPagerFragment != null && photoPagerFragment.isAdded()) {
            if (photoPagerFragment.isSketchExpanded()) {
                // If photo pager fragment is presented and sketch options are expanded,
                // collapse sketch options menu.
                photoPagerFragment.collapseSketchMenu();
                return true;
            }
            return false;
        }
        return super.onBackPressed();
    }


    @Override
    protected void startInitialState() {
        Bundle data = new Bundle();
        data.putBoolean("get-content", true);
        data.putInt("type-bits", 5);
        // The top set path is requested with the same type bits value given to the page.
        data.putString("media-path",
                getDataManager().getTopSetPath(5));
        getStateManager().startState(AlbumSetPage.class, data);
    }

    public void setSketchListener(SketchListener listener) {
        this.sketchListener = listener;
    }
    public void setPhotoPickedListener(PhotoPickedListener listener) {
        this.photoPickedListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments, deviceInfo stays null.
        if (getArguments() != null)
            deviceInfo = getArguments().getParcelable("device_info");
    }

    @Override
    public void onGetContent(MediaItem m, MediaSet mSet, int index) {
        DeviceManager.getInstance().setActivity(getActivity());
        photoPagerFragment = new PhotoPagerFragment();

        // Copying the arguments keeps the pager's extra keys out of this fragment's own bundle.
        Bundle args = new Bundle(getArguments());
        // The device info is stored again under this key, alongside the original "device_info"
        // entry kept in the copy.
        args.putParcelable("com.teltetix.WifiDisplayFragment.device_info",
                getArguments().getParcelable("device_info"));
        args.putString("media-item-path", m.getPath().toString());
        args.putString("media-set-path", mSet.getPath().toString());
        args.putInt("index-hint", index);
        photoPagerFragment.setStateListener(this);
        photoPagerFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The container comes from the "photo_pager_bundle_key" argument and defaults to the
        // activity's content view.
        transaction.replace(getArguments().getInt("photo_pager_bundle_key", android.R.id.content), photoPagerFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // commit only schedules the transaction, so the pager may not be attached yet when the
        // listener runs.
        if (photoPickedListener != null) {
            photoPickedListener.onPhotoPicked();
        }
    }

    @Override
    public void onSketchDisabled() {
        if (sketchListener != null)
            sketchListener.onGallerySketchDisabled();
    }

    @Override
    public void onSketchEnabled(SketchView sketchLayer) {
        if (sketchListener != null)
            sketchListener.onGallerySketchEnabled(sketchLayer);
    }

    @Override
    public boolean wantsSketchMenu() {
        if (sketchListener != null) {
            return sketchListener.wantsGallerySketchMenu();
        }
        // Without a listener, the sketch menu is wanted by default.
        return true;
    }

    public interface PhotoPickedListener {
        void onPhotoPicked();
    }

    public interface SketchListener {
        void onGallerySketchDisabled();
        void onGallerySketchEnabled(SketchView sketchView);
        boolean wantsGallerySketchMenu();
    }

}
