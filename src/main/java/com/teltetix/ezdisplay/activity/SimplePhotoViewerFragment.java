/*
 * Displays one image from a content URI in a zoomable view, and can push the shown picture to the
 * connected projector as a JPEG. onCreateView takes the URI from the arguments or the saved state,
 * then looks up its MediaItem to learn the rotation. It then calls loadImage, which decodes the
 * image asynchronously at a size fitted to the device resolution. When loading completes, the
 * bitmap is shown rotated. It is also sent if a send was requested with the load or while the load
 * was running. The loading and pendingSave flags connect sendImageToProjector to the loader
 * callback.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actions.gallery3d.app.GalleryApp;
import com.actions.gallery3d.data.MediaItem;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;

import app.util2.ImageLoaderHolder;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import device.DeviceManager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.util.LogUtil;

import app.config.FeatureFlags;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class SimplePhotoViewerFragment extends Fragment {
    private ImageViewTouch imageView;
    /**
     * Reused buffer for the JPEG bytes. It is created lazily with a 1 MB initial capacity and
     * reset before each send.
     */
    private ByteArrayOutputStream jpegBuffer;
    private Uri imageUri;
    private ProgressBar progressBar;
    private MediaItem mediaObject;
    /**
     * True from the start of a load until the loader's complete, failed or cancelled callback.
     * loadImage starts no second load while it is set.
     */
    private boolean loading;
    private static final String TAG = "SimplePhotoViewerFragment";
    /**
     * Set when a send is requested while the image is still loading, so onLoadingComplete sends
     * once the bitmap arrives.
     */
    private boolean pendingSave = false;

    /**
     * Recycles the bitmap behind the drawable, whether it is a BitmapDrawable or a
     * FastBitmapDrawable, and then clears the view.
     */
    private void recycleImage(){
        if(imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap().recycle();
                } else if (drawable instanceof FastBitmapDrawable) {
                    ((FastBitmapDrawable) drawable).getBitmap().recycle();
                }
            }
            imageView.clear();
        }
    }

    private ByteArrayOutputStream getJpegBuffer(){
        if(jpegBuffer==null){
            jpegBuffer = new ByteArrayOutputStream(1024*1024);
        }
        return jpegBuffer;
    }

    private MediaItem loadMediaObject(Uri uri){
        return ResourceStreams.findImage(((GalleryApp)getActivity().getApplication()).getDataManager(), uri);
    }

    /**
     * Picks the decode size. If the bounds cannot be read, it uses the device resolution with no
     * rotation. Otherwise it takes the image bounds, swapped for 90 or 270 degrees, and scales
     * them down to fit while keeping the aspect ratio. Example on a 1920x1080 screen: a 4000x3000
     * image is relatively taller (1.33 < 1.78), so scale = 1080/3000 = 0.36, giving 1440x1080.
     */
    private ImageSize computeImageSize(Uri uri){
        int width;
        int height;
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
        int[] resolution = DeviceManager.getInstance().getDeviceResolution(deviceInfo);
        width = resolution[0];
        height = resolution[1];
        ImageSize target = new ImageSize(width, height, 0);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header to fill outWidth and outHeight, so no pixels are allocated. If
        // the stream cannot be opened, both stay 0 and the default size is kept.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri), null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(options.outWidth!=0 && options.outHeight!=0){
            int degreesRotated = mediaObject.getRotation();
            int w = (degreesRotated % 180) == 0?options.outWidth:options.outHeight;
            int h = (degreesRotated % 180) == 0?options.outHeight:options.outWidth;
            float scale = 1.0f;
            if(w>width) {
                scale = (float) width / (float) w;
            }
            // Comparing aspect ratios chooses the limiting side. An image relatively taller than
            // the screen is bound by height, otherwise by width.
            if(((float)w/(float)h) < ((float)width/(float)height)){
                if(h>height){
                    scale = (float) height / (float) h;
                }
            }else{
                if(w>width){
                    scale = (float)width / (float)w;
                }
            }
            target = new ImageSize((int)(w*scale), (int)(h*scale), degreesRotated);
        }
        return target;
    }

    private boolean isLoading(){
        return this.loading;
    }

    /**
     * Re-encodes the shown bitmap as quality-100 JPEG, rotated by the media item's rotation, and
     * sends it through the API manager. If nothing is shown yet but a load is running, it only
     * sets pendingSave so the load callback sends later. With no image and no load, the request is
     * dropped.
     */
    private void sendImageToProjector(){
        if(imageView.getDrawable()!=null) {
            pendingSave = false;
            Bitmap bitmap = ((FastBitmapDrawable) imageView.getDrawable()).getBitmap();
            getJpegBuffer().reset();
            if (mediaObject.getRotation() == 0) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, getJpegBuffer());
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(mediaObject.getRotation());
                Bitmap drawBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                drawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, getJpegBuffer());
                if (!drawBitmap.isRecycled()) {
                    drawBitmap.recycle();
                }
            }

            byte[] bytes = getJpegBuffer().toByteArray();
            ByteArrayInputStream imgStream = new ByteArrayInputStream(bytes);
            final long id = 0;

            //Send the image data to the projector
            DeviceManager.getInstance().getApiManager().showImage(imgStream, DeviceManager.getInstance().getDeviceInfo());
        }else{
            if(isLoading()) {
                pendingSave = true;
            }
        }
    }

    public void cancelLoading(){
        LogUtil.logVerbose(TAG, "cancel Loading image");
        if(imageView!=null) {
            ImageLoaderHolder.getImageLoader(getActivity()).cancelDisplayTask(imageView);
        }
    }

    public void cleanUp(){
        LogUtil.logVerbose(TAG, "clean up " + this);
        recycleImage();
        cancelLoading();
        imageView = null;
    }

    /**
     * Starts an asynchronous load sized by computeImageSize. While a load is already running, no
     * new one starts. In that case sendAfterLoad goes straight to sendImageToProjector, which
     * either sends or marks the send pending. Does nothing while imageUri is null.
     */
    public void loadImage(final boolean sendAfterLoad){
        if(imageUri!=null) {
            if (isLoading() == false) {
                loading = true;
                ImageSize size = computeImageSize(imageUri);
                ImageLoaderHolder.getImageLoader(getActivity()).loadImage(imageUri.toString(), size, new ImageLoadingListener(){
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        loading = false;
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        loading = false;
                        // The fragment may have been cleaned up during the load, so both the
                        // display and the send check imageView first.
                        if(imageView!=null) {
                            Matrix matrix = new Matrix();
                            imageView.setImageBitmap(loadedImage, matrix, ImageViewTouchBase.ZOOM_INVALID, 3.f);
                            // Rotation is applied to the view, not the bitmap. A null mediaObject
                            // shows the image unrotated.
                            imageView.setRotation(mediaObject != null ? mediaObject.getRotation() : 0);
                        }
                        if(imageView!=null && (sendAfterLoad || pendingSave)){
                            sendImageToProjector();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        loading = false;
                    }
                });
            }else{
                if(sendAfterLoad){
                    sendImageToProjector();
                }
            }
        }
    }

    /**
     * Switches only when both the new and current URIs are non-null and differ. It recycles the
     * old bitmap and shows the progress bar, but does not start a load itself.
     */
    public void setImageUri(Uri uri){
        if(uri!=null && imageUri!=null && imageUri.equals(uri)==false){
            imageUri = uri;
            mediaObject = loadMediaObject(uri);
            recycleImage();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogUtil.logVerbose(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.simple_photo_viewer, container, false);
        // A saved "last_visited_uri" overrides the argument, so a recreated fragment reopens the
        // image it last showed.
        imageUri = getArguments().getParcelable("content_uri");

        if(savedInstanceState!=null){
            imageUri = savedInstanceState.getParcelable("last_visited_uri");
        }

        mediaObject = loadMediaObject(imageUri);
        imageView = (ImageViewTouch)view.findViewById(R.id.imageView);

        if(FeatureFlags.isZoomDisabled()){
            imageView.setScaleEnabled(false);
        }
        imageView.setDoubleTapEnabled(false);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        loadImage(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        LogUtil.logVerbose(TAG, "onDestroyView");
        cleanUp();
        progressBar = null;
        super.onDestroyView();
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
    }
}
