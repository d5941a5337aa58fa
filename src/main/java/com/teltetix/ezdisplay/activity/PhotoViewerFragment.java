/*
 * Shows one image in a zoomable touch view, rotated by its EXIF orientation, and starts the sketch
 * capture view once the image is set. The image uri comes from the "content_uri" argument, is
 * replaced by the saved uri after recreation, and can be swapped by picking a photo through an
 * ACTION_GET_CONTENT request. onStart loads the image with the display matrix saved in the last
 * onDestroyView, so zoom and pan survive a view rebuild. With no uri it may start the standby
 * image instead. onDestroyView recycles the bitmap and drops the view.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.util.ImageUtil;
import app.util.LogUtil;
import app.util2.StreamingHelper;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.view.SketchView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PhotoViewerFragment extends SketchableBaseFragment {
    private static final String TAG = "PhotoViewerFragment";

    private ImageViewTouch imageView;
    private Uri imageUri;
    /**
     * Display matrix copied in onDestroyView and reused by onStart; null means default placement,
     * and picking a new photo resets it.
     */
    private Matrix savedMatrix;

    public static final ArrayList mediaTypes = new ArrayList();
    static {
        mediaTypes.add("image");
    }

    /**
     * Recycles the bitmap of either drawable type, then clears and nulls the view; imageView must
     * not be used again until onCreateView sets it.
     */
    private void releaseImage() {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable)drawable).getBitmap().recycle();
        } else if (drawable instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable)drawable).getBitmap().recycle();
        }
        imageView.clear();
        imageView = null;
    }

    /**
     * File-path variant used for uris that are not content uris; a read error is logged and gives
     * 0.
     */
    private int getExifRotation(String path) {
        try {
            return getExifRotation(new ExifInterface(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only the three plain rotations are mapped, e.g. ORIENTATION_ROTATE_90 gives 90; mirrored
     * orientations and a missing tag give 0.
     */
    private static int getExifRotation(ExifInterface exifReader) {
        int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /**
     * Maps the EXIF orientation tag of a content uri to degrees; unreadable streams give 0.
     */
    private int getExifRotation(Uri uri) {
        // The ExifInterface constructor that takes an InputStream needs API 24 (N), so older
        // versions report no rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return 0;
        InputStream in = null;
        try {
            in = getActivity().getContentResolver().openInputStream(uri);
            if (in == null)
                return 0;
            return getExifRotation(new ExifInterface(in));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream on every path, including the early return with a
            // rotation.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * Falls back to ImageUtil.loadBitmap when the MediaStore decode runs out of memory. An
     * out-of-memory error from the fallback or a later step shows an exception dialog, while IO
     * errors are only logged.
     */
    private void loadImage(Uri imageUri, Matrix matrix) {
        try {
            imageView.clear();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = ImageUtil.loadBitmap(imageUri, getActivity());
            }

            // Rotation is read through the content resolver for content uris, else from the uri path.
            int rotated = "content".equals(imageUri.getScheme())
                    ? getExifRotation(imageUri) : getExifRotation(imageUri.getPath());
            // ZOOM_INVALID leaves the minimum zoom to the view and 3.0 caps the maximum zoom; a
            // null matrix leaves placement to the view.
            imageView.setImageBitmap(bitmap, matrix, ImageViewTouchBase.ZOOM_INVALID, 3.0F);
            // The rotation is applied to the whole view through View.setRotation, not to the
            // bitmap.
            imageView.setRotation(rotated);
            if (captureView != null)
                captureView.startCapture();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e ) {
            e.printStackTrace();
            ExceptionAlertDialogFragment.fromThrowable(getString(R.string.title_exception_dialog)+ " - " + e.getClass().getName(), e).show(getFragmentManager(), "ExceptionAlertDialogFragment");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.photo_viewer;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the photo picker started from the menu; the picked image replaces the
        // current one at default zoom.
        if (requestCode == 0 && Activity.RESULT_OK == resultCode) {
            imageUri = data.getData();
            savedMatrix = null;
            loadImage(imageUri, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The open-file menu is shown unless the argument is set to false.
        if (getArguments().getBoolean("show_open_file_menu_item", true))
            inflater.inflate(R.menu.photo_viewer, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logVerbose(TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);
        imageUri = (Uri) getArguments().getParcelable("content_uri");
        // A saved uri takes precedence over the argument, so a photo picked earlier survives
        // recreation.
        if (savedInstanceState != null) {
            imageUri = (Uri) savedInstanceState.getParcelable("last_visited_uri");
        }
        imageView = (ImageViewTouch)view.findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        return view;
    }

    @Override
    public void onDestroyView() {
        LogUtil.logVerbose(TAG, "onDestroyView");
        // The matrix is copied before releaseImage nulls the view, and the next onStart gives it
        // back to loadImage.
        savedMatrix = new Matrix(imageView.getDisplayMatrix());
        releaseImage();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.choose_photo) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            try {
                startActivityForResult(intent, 0);
            }catch (ActivityNotFoundException e) {
                // When no app can pick content, the exception message is shown in a non-cancelable
                // dialog whose default OK action leaves the app.
                NonCancelableDialogFragment.newInstance(null,e.getLocalizedMessage(), android.R.drawable.ic_dialog_alert).show(getFragmentManager(), "NonCancelableDialogFragment");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("last_visited_uri", imageUri);
    }

    @Override
    public void onStart() {
        LogUtil.logVerbose(TAG, "onStart");
        super.onStart();
        // Capture is stopped before loading; loadImage starts it again once a bitmap is set.
        if (captureView != null) {
            captureView.stopCapture();
        }
        if (imageUri != null)
            loadImage(imageUri, savedMatrix);
        else {
            // Without an image, the standby image starts unless the argument is set to false.
            if (getArguments().getBoolean("com.teltetix.remote.WifiDisplayFragment.wantsStandByImage", true))
                StreamingHelper.startStandbyImage(getActivity());
        }
    }

    @Override
    protected void onSketchHidden() {
        // When the sketch closes over an empty viewer, capture stops and the standby image may
        // start, as in onStart with no uri.
        if (imageView != null && imageView.getDrawable() == null) {
            if (captureView != null) {
                captureView.stopCapture();
            }
            if (getArguments().getBoolean("com.teltetix.remote.WifiDisplayFragment.wantsStandByImage", true))
                StreamingHelper.startStandbyImage(getActivity());
        }
    }

    @Override
    protected void onSketchShown(SketchView sketchView) {
        if (captureView != null)
            captureView.startCapture();
    }

}
