/*
 * Drives a live camera preview whose frames are streamed to a connected display, with a freeze
 * mode that swaps the live preview for a still image of the last processed frame. Each camera
 * start opens a CameraHolder, applies the preview size chosen from the stored quality preference,
 * builds a ScreenEncodePipeline for that size, and starts a PreviewController that delivers frames
 * to onPreviewFrame. onPreviewFrame feeds NV21 frames of the expected length to the pipeline, and
 * the pipeline's listener keeps the latest processed frame that freezing turns into a bitmap. The
 * remote display callbacks, the shutter and the activity lifecycle move the fragment between live
 * and frozen states. Facing, orientation, frozen state, sketch state and the shown frame survive
 * recreation through the saved-state bundle and a cache file.
 */
package com.teltetix.ezdisplay.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import c3.ImageSaver;
import c3.PreviewController;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.view.CaptureView;
import com.teltetix.ezdisplay.view.PreviewFrameLayout;
import com.teltetix.ezdisplay.view.SketchView;
import com.android.camera.FocusManager;
import com.android.camera.ui.FaceView;
import com.android.camera.ui.RotateLayout;

import app.util.Stopwatch;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import app.util2.StreamingHelper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import app.alladex.RawFrame;
import app.alladex.ScreenEncodePipeline;

import device.DeviceManager;

import org.jcodec.common.model.Size;

import app.mitenor.media.ApiManager;

/**
 * Acts as the camera's preview and autofocus callback, the preview view's touch listener, the
 * FocusManager's listener and the listener for remote display and device events, so most camera
 * and remote events arrive as calls on this one object.
 */
public class LiveCamViewerFragment extends Fragment implements Camera.PreviewCallback, View.OnTouchListener, FocusManager.Listener, Camera.AutoFocusCallback, DisplayApi.DisplayListener, ApiManager.DeviceStateListener {

    /**
     * Name of the private SharedPreferences file that holds the quality choice under the key
     * below; a missing value reads as HIGH_QUALITY.
     */
    private static final String PREFERENCES_NAME = "LiveCamViewerFragmentPreferences";
    private static final String PREFERENCE_KEY_QUALITY = "quality";

    /**
     * HIGH_QUALITY selects the largest supported preview size and LOW_QUALITY the size near
     * 960x540; startCameraPreview compares the stored value with the literal 1, which equals
     * HIGH_QUALITY.
     */
    private static final int HIGH_QUALITY = 1;
    private static final int LOW_QUALITY = 0;
    /**
     * Keys for the state that onSaveInstanceState writes and that onCreate and onCreateView read
     * back after the activity is recreated.
     */
    private static final String BUNDLE_KEY_PREFERRED_FACING = "BUNDLE_KEY_PREFERRED_FACING";
    private static final String BUNDLE_KEY_PREFERRED_ORIENTATION = "BUNDLE_KEY_PREFERRED_ORIENTATION";
    private static final String BUNDLE_KEY_PREVIEW_STATE = "BUNDLE_KEY_PREVIEW_STATE";
    private static final String BUNDLE_KEY_LAST_FRAME_IMAGE = "BUNDLE_KEY_LAST_FRAME_IMAGE";
    private static final String BUNDLE_KEY_SKETCH_STATUS = "BUNDLE_KEY_SKETCH_STATUS";

    /**
     * Only wantsMenu is consulted in this class: when a listener is set and it returns false,
     * onCreateOptionsMenu adds no items at all.
     */
    public static interface SketchListener{
        void onSketchEnabled(SketchView view);
        void onSketchDisabled();
        boolean wantsMenu();
    }

    private PreviewFrameLayout previewFrame;
    private SurfaceView previewView;
    private ImageViewTouch lastFrameView;
    private PreviewController previewSurface;
    private CaptureView captureView;
    private ScreenEncodePipeline frameProcessor;
    /**
     * previewSize is the size the camera reports after configuration and is used to check raw
     * frame lengths, while previewImageSize is the size of the frame the pipeline last produced
     * and is used to rebuild the frozen image.
     */
    private Size previewSize;
    private Size previewImageSize;
    private CameraHolder currentCamera;
    // frames are forwarded to the frame processor only while this is set
    private boolean previewActive;
    /**
     * Data of the last frame handed back by the pipeline, read by saveLastFrame as NV21; onPause
     * clears it so that a later freeze cannot show a frame from before the pause.
     */
    private byte[] previewData;
    // orientation applied to the camera preview
    private int displayOrientation;
    /**
     * Holders keyed by facing, so at most one camera per facing is kept; switchCamera looks
     * cameras up by facing.
     */
    private SparseArray<CameraHolder> cameras = new SparseArray<CameraHolder>();
    private SketchView sketchView;
    private boolean sketchStatus = false;
    private int preferredOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private MenuItem actionMenuItem;
    private SubMenu qualityMenu;
    private Stopwatch fpsProber = new Stopwatch();

    private View shutterButton;

    /**
     * True while the still image is shown instead of the live preview; restored from the bundle in
     * onCreateView and checked by most remote callbacks to choose between mirror calls and camera
     * restarts.
     */
    private boolean frozen;
    /**
     * Set in onResume when a device info argument is present; frames reach the pipeline only while
     * it is true.
     */
    private boolean deviceConnected;

    /**
     * Facing to pick on the next enumeration; switchCamera updates it and it is saved so that
     * recreation reopens the same side.
     */
    private int preferredFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    private FocusManager focusManager;
    protected View overlayView;
    /**
     * Preview format read from the camera at start; onPreviewFrame passes frames on only when it
     * is NV21.
     */
    private int previewFormat;
    /**
     * Capability flags refreshed only when the camera accepts the parameters in
     * startCameraPreview; they decide whether touches reach the FocusManager and whether focus and
     * metering areas are set.
     */
    private boolean focusAreasSupported;
    private boolean meteringAreasSupported;
    /**
     * Focus mode the camera last accepted; the options menu offers a manual autofocus item only
     * when it is auto.
     */
    private String focusMode;
    private RotateLayout focusIndicatorLayout;
    private FaceView faceView;
    private SeekBar zoomSeekBar;

    private void log(String tag, String msg) {
    }

    private boolean autoFocusSupported;
    private SketchListener sketchListener;
    private ScaleGestureDetector scaleDetector;
    float previewScale = 0.0f;

    /**
     * Starts the standby image on the remote side only when the arguments request an exit image,
     * name a device and give a nonzero image resource ID; all three conditions must hold.
     */
    private void showExitImage() {
        // showing exit image if needed
        final Bundle myArguments = getArguments();
        boolean needExitImage = myArguments.getBoolean("com.teltetix.remote.WifiDisplayFragment.wantsExitImage", false);
        DeviceInfo selectedDeviceInfo = myArguments.getParcelable("com.teltetix.LiveCamViewerFragment.device_info");
        if (needExitImage && selectedDeviceInfo != null && myArguments.getInt("com.teltetix.remote.WifiDisplayFragment.exitImageResID", 0) != 0) {
            StreamingHelper.startStandbyImage(getActivity());
        }
    }

    /**
     * Returns false for a null list, so a camera that reports no focus modes counts as lacking the
     * searched mode.
     */
    private static boolean listContains(String haystack, List<String> needles){
        if (needles == null)
            return false;
        else
            return needles.indexOf(haystack) >= 0;
    }

    private void logSupportedPreviewSizes(Camera.Parameters p){
        Iterator<Camera.Size> itr = p.getSupportedPreviewSizes().iterator();
        log("LiveCamViewerFragment", "getSupportedPreviewSizes:");
        Camera.Size size;
        while (itr.hasNext()){
            size = itr.next();
            log("LiveCamViewerFragment", "w:"+size.width+" h:" + size.height);
        }
    }

    private void markPreviewInactive() {
        previewActive = false;
    }


    /**
     * Shuts the pipeline down and drops the reference; configurePreviewSize is the only place in
     * this class that builds a new one for the next preview size.
     */
    private void releaseFrameProcessor() {
        if (frameProcessor != null) {
            frameProcessor.shutdown();
            frameProcessor = null;
        }
    }

    /**
     * Converts the screen rotation to degrees and combines it with the camera's mounting angle,
     * then applies the result to the camera and stores it for the frames sent to the pipeline.
     * Does nothing when no camera is open.
     */
    private void updateDisplayOrientation() {
        if (currentCamera != null && currentCamera.camera != null) {
            Display d = getActivity().getWindowManager().getDefaultDisplay();
            int rotation = d.getRotation();
            int displayOrientation = 0;

            log("LiveCamViewerFragment", "getDefaultDisplay().getRotation():" + rotation);

            switch (rotation) {
                case Surface.ROTATION_90:
                    displayOrientation = 90;
                    break;
                case Surface.ROTATION_180:
                    displayOrientation = 180;
                    break;
                case Surface.ROTATION_270:
                    displayOrientation = 270;
                    break;
                case Surface.ROTATION_0:
                default:
                    displayOrientation = 0;
                    break;
            }

            /*
            * Combine the screen rotation with the mounting orientation of the camera.
            * The camera driver may report 0, 90, 180, or 270.
            */

            log("LiveCamViewerFragment", "camera.orientation:" + currentCamera.orientation);
            // Front camera mounted at 270 with the screen at 90: (270 + 90) % 360 = 0, then (360 -
            // 0) % 360 = 0. Back camera mounted at 90 with the screen at 0: (90 - 0 + 360) % 360 =
            // 90; adding 360 keeps the result non-negative when the screen angle exceeds the
            // mount.
            if (currentCamera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = ((currentCamera.orientation + displayOrientation) % 360);
                displayOrientation = (360 - displayOrientation) % 360; // compensate
                // the mirror
            } else { // back-facing
                displayOrientation = (currentCamera.orientation - displayOrientation + 360) % 360;
            }

            log("LiveCamViewerFragment", "displayOrientation:" + displayOrientation);
            currentCamera.camera.setDisplayOrientation(displayOrientation);
            // the orientation of the preview is also passed to the frame processor in onPreviewFrame
            this.displayOrientation = displayOrientation;
        }
    }

    /**
     * Sets the requested size on the parameters object only; the caller must still apply the
     * parameters. The frame aspect ratio and the pipeline both follow the new size, e.g. 1280x720
     * gives a ratio of about 1.78.
     */
    private void configurePreviewSize(Camera.Parameters p, Size size) {
        p.setPreviewSize(size.getWidth(), size.getHeight());

        log("LiveCamViewerFragment", "setPreviewSize:w:" + size.getWidth() + " h:" + size.getHeight());
        double ar = computeAspectRatio(currentCamera, size.getWidth(), size.getHeight());

        // update the preview surface properties
        previewFrame.setAspectRatio(ar);

        // previewSize and frameProcessor are replaced under the fragment's lock, the same lock
        // onPreviewFrame holds while it checks frame length and feeds the pipeline.
        synchronized (this) {
            Camera.Size psize = p.getPreviewSize();
            this.previewSize = new Size(psize.width, psize.height);

            // The pipeline reports each processed frame here; its data and size become the source
            // of the still image built by saveLastFrame.
            frameProcessor = new ScreenEncodePipeline(previewSize, new ScreenEncodePipeline.FrameListener() {
                @Override
                public void onFrame(RawFrame frame) {
                    previewData = frame.getData();
                    previewImageSize = frame.getSize();
                }
            });
        }
    }

    /**
     * Chooses a continuous focus mode when possible, records the mode left in the parameters and
     * refreshes the menu, whose autofocus item depends on that mode.
     */
    private void setDefaultFocusMode(Camera.Parameters p) {
        List<String> focusModeList = p.getSupportedFocusModes();
        Iterator<String> iterator = focusModeList.iterator();

        log("LiveCamViewerFragment", "getMaxNumFocusAreas:"+p.getMaxNumFocusAreas());
        log("LiveCamViewerFragment", "supportedFocusModes:");
        while (iterator.hasNext())
            log("LiveCamViewerFragment", iterator.next());



        // Preference order is continuous video, then continuous picture, then auto; if none is
        // supported the mode in the parameters is left unchanged.
        if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        else if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        else if (focusModeList.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);


        focusMode = p.getFocusMode();
        getActivity().invalidateOptionsMenu(); // to update Auto Focus
    }

    /**
     * Any configuration change handed to the fragment recreates the whole activity, so camera and
     * views are rebuilt through the normal lifecycle and state returns through the saved bundle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().recreate();
    }

    /**
     * Builds the focus manager and the pinch detector, restores facing and requested orientation,
     * then picks the cameras; enumeration comes after the restore so the saved facing decides the
     * current camera.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("LiveCamViewerFragment", "onCreate");
        super.onCreate(savedInstanceState);

        DeviceManager.getInstance().setActivity(getActivity());

        String[] defaultFocusModes = getResources().getStringArray(
                R.array.pref_camera_focusmode_default_array);

        focusManager = new FocusManager(defaultFocusModes);

        // Pinches change zoom by one step per scale event in the pinch direction rather than in
        // proportion to the scale factor.
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public float lastScaleFactor;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastScaleFactor = detector.getScaleFactor();

                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Camera.Parameters params = currentCamera.camera.getParameters();
                float scale = detector.getScaleFactor();
                int maxZoom = params.getMaxZoom();
                int currentZoom = params.getZoom();

                // A factor larger than the previous one counts as zooming in; the step is clamped
                // to the range 0 to the camera's maximum zoom.
                if (scale > lastScaleFactor) {
                    currentZoom = (currentZoom < maxZoom) ? currentZoom + 1 : currentZoom;
                } else {
                    currentZoom = (currentZoom > 0) ? currentZoom - 1 : currentZoom;
                }
                lastScaleFactor = scale;
                // The zoom is not set here directly: moving the seek bar fires its change listener
                // from startCameraPreview, which writes the value to the camera.
                zoomSeekBar.setProgress(currentZoom);

                return super.onScale(detector);
            }
        });

        setHasOptionsMenu(true);
        // Only a recreated fragment restores these values; a fresh one keeps the back camera and
        // an unspecified orientation.
        if (savedInstanceState != null) {
            preferredFacing = savedInstanceState.getInt(BUNDLE_KEY_PREFERRED_FACING, Camera.CameraInfo.CAMERA_FACING_BACK);
            preferredOrientation = savedInstanceState.getInt(BUNDLE_KEY_PREFERRED_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getActivity().setRequestedOrientation(preferredOrientation);
        }
        enumerateCameras();
    }

    /**
     * While frozen the menu comes from the layout resource; while live it is built by hand with an
     * optional autofocus item and an optional quality submenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (sketchListener == null || sketchListener.wantsMenu()) {
            if (isCapturing()) {
                inflater.inflate(R.menu.live_cam_viewer, menu);
            } else {
                // The manual autofocus item is offered only when auto focus exists, touch focus
                // areas do not and the current mode is auto, i.e. when tapping the preview cannot
                // focus.
                if (autoFocusSupported && !focusAreasSupported && focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    menu.add(Menu.NONE, R.id.menuitem_autofocus, 0, R.string.title_autofocus).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS); // always show in the Action Bar
                }

                if (currentCamera != null && currentCamera.camera != null) {
                    Camera.Parameters params = currentCamera.camera.getParameters();
                    // The quality submenu appears only when low and high quality map to different
                    // sizes; high is checked when the current preview size equals the largest
                    // size, low otherwise.
                    if (hasQualitySizeChanged(params)) {
                        qualityMenu = menu.addSubMenu(R.string.title_quality);
                        updateQualityIcon();
                        qualityMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // always show in the Action Bar

                        Size defaultSize = findLargestPreviewSize(params);
                        MenuItem lowerQuality = qualityMenu.add(Menu.NONE, R.id.menuitem_low_quality, 0, R.string.title_quality_low);
                        lowerQuality.setCheckable(true);
                        lowerQuality.setChecked(!isPreviewSize(params, defaultSize));

                        MenuItem higherQuality = qualityMenu.add(Menu.NONE, R.id.menuitem_high_quality, 0, R.string.title_quality_high);
                        higherQuality.setCheckable(true);
                        higherQuality.setChecked(isPreviewSize(params, defaultSize));
                    }
                }
            }
        }
    }

    /**
     * Inflates the layout, starts the capture view on the API manager and wires the buttons; the
     * camera itself is started later from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("LiveCamViewerFragment", "onCreateView");

        frozen = false;

        View v = inflater.inflate(R.layout.live_cam_viewer, container, false);
        previewView = (SurfaceView) v.findViewById(R.id.preview_view);
        previewFrame = (PreviewFrameLayout) v.findViewById(R.id.preview_frame);
        lastFrameView = (ImageViewTouch) v.findViewById(R.id.imageView);
        captureView = (CaptureView) v.findViewById(R.id.capture_view);
        zoomSeekBar = (SeekBar) v.findViewById(R.id.camera_zoom_seekbar);

        DeviceManager.getInstance().getApiManager().startCaptureView(captureView);

        sketchView = (SketchView) v.findViewById(R.id.sketchView);

        // A frame saved by onSaveInstanceState is decoded back from the cache file, so a frozen
        // image survives recreation even though the camera is closed.
        if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_KEY_LAST_FRAME_IMAGE, false)) {
            File cacheFile = ImageSaver.getLastFrameFile(getActivity());
            if (cacheFile != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                lastFrameView.setImageBitmap(bitmap);
            }
        }
        // Restored frozen state decides in onResume whether the live preview restarts or the still
        // view is kept.
        if(savedInstanceState != null){
            frozen = savedInstanceState.getBoolean(BUNDLE_KEY_PREVIEW_STATE, false);
            sketchStatus = savedInstanceState.getBoolean(BUNDLE_KEY_SKETCH_STATUS, false);
        }

        focusIndicatorLayout = (RotateLayout) v.findViewById(R.id.focus_indicator_rotate_layout);
        faceView = (FaceView) v.findViewById(R.id.face_view);


        v.findViewById(R.id.flash_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        // Switching needs at least two enumerated cameras; with fewer the tap is ignored.
        v.findViewById(R.id.switch_faceing_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameras.size() < 2) {
                    // cannot switch camera facing
                    return;
                }
                switchCamera();
            }
        });
        shutterButton = v.findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutterClick();
            }
        });

        return v;
    }

    /**
     * Drops the camera holders; enumerateCameras fills the map again on the next onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        cameras.clear();
    }

    /**
     * Tears down the capture view, sketch and overlay before the superclass removes the view, then
     * asks for the exit image while the arguments are still available.
     */
    @Override
    public void onDestroyView() {
        if (actionMenuItem != null)
            actionMenuItem.collapseActionView();

        if (captureView != null) {
            captureView.stopCapture();
            captureView.release();
            captureView = null;
        }


        // clear overlay
        sketchView.clear();
        sketchView = null;

        // remove overlay view
        if (overlayView != null) {
            ((ViewGroup) getView()).removeView(overlayView);
            overlayView = null;
        }

        showExitImage();

        super.onDestroyView();
    }

    /**
     * Returns true for every item it handles, including a switch request ignored because fewer
     * than two cameras exist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.switch_camera) {
            if (cameras.size() < 2) {
                // cannot switch camera facing
                return true;
            }
            switchCamera();
            return true;
        } else if (itemId == R.id.menuitem_autofocus) {
            autoFocus();
            return true;
        } else if (itemId == R.id.menuitem_low_quality) {
            setLowQuality();
            return true;
        } else if (itemId == R.id.menuitem_high_quality) {
            setHighQuality();
            return true;
        } else if (itemId == R.id.play) {
            onShutterClick();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Releases the camera and pipeline so other apps can use the camera while paused; the listener
     * and mirror stay registered for a GoogleCastDeviceInfo device.
     */
    @Override
    public void onPause() {
        log("LiveCamViewerFragment", "onPause");
        super.onPause();

        focusManager.removeMessages();
        releaseCamera();
        if (!(DeviceManager.getInstance().getDeviceInfo() instanceof GoogleCastDeviceInfo)) {
            unregisterDisplayListener();
        }
        previewData = null;
    }

    /**
     * Camera frames pass through only while the preview is marked active, the API manager exists
     * and the frame matches the configured format and size.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs on every frame so the shutter becomes usable again once the camera delivers the
        // size the quality preference asks for.
        updateShutterEnabled(camera);

        if (data != null && DeviceManager.getInstance().getApiManager() != null && previewActive) {
            log("LiveCamViewerFragment", "onPreviewFrame");
            synchronized (this) {
                // An NV21 frame holds 1.5 bytes per pixel: 1280x720 gives 1382400 bytes. Frames of
                // another length, such as ones delivered around a size change, are skipped.
                int expectedRawImageLen = (int) (previewSize.getWidth() * previewSize.getHeight() * 1.5);
                if (previewFormat == ImageFormat.NV21 && data.length == expectedRawImageLen) {
                    log("LiveCamViewerFragment", "onPreviewFrame - good to go");
                    fpsProber.stop();
                    log("LiveCamViewerFragment", " camera fps prober. avg fps "
                            + 1000.0 / fpsProber.getAverageTime() +
                            " avg cost time = " + fpsProber.getAverageTime() + " " +
                            "Thread " + Thread.currentThread().getName());
                    fpsProber.start();

                    // The frame is timed for the frame rate readout even when no device is
                    // connected, but only fed to the pipeline when one is.
                    if (deviceConnected) {
                        frameProcessor.feed(data, currentCamera.facing, displayOrientation);
                    }
                }
            }
        }
    }

    /**
     * Registers for display events when a device was passed in, then either keeps the still view
     * or restarts the live preview. After recreation in the frozen state the camera is closed, so
     * captureFrame saves nothing new and the image restored in onCreateView stays shown.
     */
    @Override
    public void onResume() {
        log("LiveCamViewerFragment", "onResume");

        final DeviceInfo selectedDeviceInfo = getArguments().getParcelable("com.teltetix.LiveCamViewerFragment.device_info");
        if (selectedDeviceInfo != null) {
            deviceConnected = true;
            DeviceManager.getInstance().getApiManager().addDisplayListener(this);
        }

        if (isFrozen()) {
            captureFrame();
        } else {
            resetPreview();
        }

        super.onResume();
    }

    /**
     * Writes facing, orientation, frozen and sketch state, and stores the shown bitmap in a cache
     * file rather than the bundle, flagging its presence so onCreateView knows to decode it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("LiveCamViewerFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(BUNDLE_KEY_PREFERRED_FACING, preferredFacing);
            outState.putInt(BUNDLE_KEY_PREFERRED_ORIENTATION, preferredOrientation);
            outState.putBoolean(BUNDLE_KEY_PREVIEW_STATE, isFrozen());

            // save currently-display frame image
            if (lastFrameView != null) {
                // The image view may hold either drawable type; both give a bitmap that is saved
                // the same way, and a missing bitmap leaves the flag unset.
                Drawable drawable = lastFrameView.getDrawable();
                if (drawable != null) {
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            outState.putBoolean(BUNDLE_KEY_LAST_FRAME_IMAGE, true);
                            ImageSaver.saveLastFrame(getActivity(), bitmap);
                        }
                    } else if (drawable instanceof FastBitmapDrawable) {
                        Bitmap bitmap = ((FastBitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            outState.putBoolean(BUNDLE_KEY_LAST_FRAME_IMAGE, true);
                            ImageSaver.saveLastFrame(getActivity(), bitmap);
                        }
                    }
                }
            }

            // save sketch status
            outState.putBoolean(BUNDLE_KEY_SKETCH_STATUS, sketchStatus);
        }
    }

    @Override
    public void onStart() {
        log("LiveCamViewerFragment", "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        log("LiveCamViewerFragment", "onStop");
        super.onStop();
    }

    public void setSketchListener(SketchListener v) {
        sketchListener = v;
    }

    /**
     * Every event goes to the pinch detector; only a single-finger release is passed on as a focus
     * tap, and all other events are consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        scaleDetector.onTouchEvent(event);

        if (event.getPointerCount() == 1 && action == MotionEvent.ACTION_UP) {
            return dispatchFocusTouch(event);
        }
        return true;
    }

    /**
     * Plays the focus sound whatever ID is passed, and releases each player when playback
     * completes so repeated calls do not keep players alive.
     */
    @Override
    public void playSound(int soundId) {
        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.camera_focus);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    /**
     * Both removes the listener and stops mirroring, and does nothing when no API manager exists.
     */
    private void unregisterDisplayListener() {
        if (DeviceManager.getInstance().getApiManager() != null) {
            DeviceManager.getInstance().getApiManager().removeDisplayListener(this);
            DeviceManager.getInstance().getApiManager().stopMirror();
        }
    }

    /**
     * A position change while frozen pauses the mirror capture; errors from the call are printed
     * and ignored.
     */
    @Override
    public void positionDidChange(DisplayApi api, int xPosition, int yPosition) {
        if (isFrozen()) {
            try {
                DeviceManager.getInstance().getApiManager().pauseMirrorCapture();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns from the still view to the live preview: stops the capture view, clears the shown
     * frame, removes any overlay, restarts the camera and swaps visibility before clearing the
     * frozen flag.
     */
    private void resetPreview() {
        captureView.stopCapture();
        lastFrameView.clear();
        if (actionMenuItem != null)
            actionMenuItem.collapseActionView();

        // removing overlay if exists
        removeOverlay();

        markPreviewActive();
        captureView.setVisibility(View.INVISIBLE);
        previewFrame.setVisibility(View.VISIBLE);
        frozen = false;

        getActivity().invalidateOptionsMenu(); // to refresh the disabled flag of the shutter menu item
    }

    /**
     * Camera.setParameters throws a RuntimeException when the camera rejects a value; that is
     * reported as false so callers can skip updates that depend on the new values.
     */
    private boolean applyParameters(Camera.Parameters params) {
        try {
            synchronized (this) {
                currentCamera.camera.setParameters(params);
                return true;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds the last processed frame as a bitmap: the NV21 data is compressed to a JPEG at
     * quality 100 and decoded back, then shown in the image view. Nothing happens without a camera
     * or without frame data.
     */
    private void saveLastFrame(Camera camera) {
        if (camera != null) {
            Camera.Parameters p = camera.getParameters();
            // The size of the processed frame is used, not the camera preview size, because the
            // data comes from the pipeline's output.
            Size previewSize = this.previewImageSize;
            if (p.getPreviewFormat() == ImageFormat.NV21 && previewData != null) {
                YuvImage image = new YuvImage(previewData, ImageFormat.NV21, previewSize.getWidth(), previewSize.getHeight(), null);
                Rect rect = new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight());
                ByteArrayOutputStream ostream = new ByteArrayOutputStream(1024 * 1024);
                image.compressToJpeg(rect, 100, ostream);
                Bitmap bitmap = BitmapFactory.decodeByteArray(ostream.toByteArray(), 0, ostream.size());
                lastFrameView.setImageBitmap(bitmap);
                try {
                    ostream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The flag is set only after startCameraPreview has opened and configured the camera.
     */
    private void markPreviewActive() {
        startCameraPreview();
        previewActive = true;
    }


    /**
     * Stops the preview controller, closes the camera and informs the focus manager, then shuts
     * the pipeline and stops forwarding frames. The holder stays in the map, so the same camera
     * can be reopened later.
     */
    private void releaseCamera() {
        if (previewSurface != null) {
            previewSurface.stop();
            previewSurface = null;
        }

        if (currentCamera != null) {
            currentCamera.release();
            focusManager.onPreviewStopped();
            focusManager.onCameraReleased();

        }
        releaseFrameProcessor();
        markPreviewInactive();
    }

    /**
     * Changes the preview size of the open camera without reopening it. The old pipeline is shut
     * first because configurePreviewSize creates a new one; the preview is stopped while the size
     * changes and restarted afterwards.
     */
    private void restartPreviewWithSize(Size size) {
        releaseFrameProcessor();
        Camera.Parameters params = currentCamera.camera.getParameters();
        currentCamera.camera.stopPreview();
        log("LiveCamViewerFragment", "stopPreview");
        configurePreviewSize(params, size);

        applyParameters(params);


        currentCamera.camera.startPreview();
        log("LiveCamViewerFragment", "startPreview");

        updateQualityIcon();

        getActivity().invalidateOptionsMenu(); // to refresh the disabled flag of the shutter menu item
    }

    /**
     * Does nothing until the quality submenu has been created by onCreateOptionsMenu.
     */
    private void updateQualityIcon(){
        if (qualityMenu != null){
            if (getQualityPreference() == HIGH_QUALITY)
                qualityMenu.getItem().setIcon(R.drawable.ic_hq);
            else
                qualityMenu.getItem().setIcon(R.drawable.ic_lq);
        }
    }

    private void disableShutter(){
        shutterButton.setEnabled(false);
    }

    /**
     * Compares the camera's current size with the size the stored preference calls for and enables
     * the shutter when they match; it never disables it.
     */
    private void updateShutterEnabled(Camera camera) {
        Camera.Parameters p = camera.getParameters();

        Size actualSize = new Size(p.getPreviewSize().width, p.getPreviewSize().height);
        Size shouldBeCurrentSize = (getQualityPreference() == HIGH_QUALITY) ?
                findLargestPreviewSize(p) : findDefaultPreviewSize(p);

        if(actualSize.equals(shouldBeCurrentSize)
                && !shutterButton.isEnabled()) {
            shutterButton.setEnabled(true);
        }
    }

    /**
     * Freezes on the last processed frame and closes the camera. The frame is saved first because
     * saveLastFrame reads the camera's parameters and releaseCamera closes the camera. Without a
     * current camera nothing changes, not even the frozen flag.
     */
    private void captureFrame() {
        if (currentCamera != null) {
            saveLastFrame(currentCamera.camera);
            releaseCamera();
            captureView.startCapture();
            captureView.setVisibility(View.VISIBLE);
            previewFrame.setVisibility(View.INVISIBLE);
            frozen = true;
            getActivity().invalidateOptionsMenu(); // to refresh the enable/disabled icon of low quality
        }
    }

    /**
     * Example with a target of 960x540 = 518400 and sizes 1920x1080, 640x480, 1280x720, 800x480:
     * the first is taken, 640x480 replaces it because the current result is above the target,
     * 1280x720 is skipped as too large, and 800x480 replaces 640x480 as larger and still below, so
     * the result is 800x480. Returns null when the list is empty.
     */
    private Size findPreviewSizeNear(final Camera.Parameters p, int w, int h) {
        Size result = null;
        Camera.Size size = null;
        // algorithm: the largest size whose area is below w * h, or the first supported size if none is below
        Iterator<Camera.Size> it = p.getSupportedPreviewSizes().iterator();

        while(it.hasNext()) {
            size = it.next();
            if (result != null) {
                int area = size.width * size.height;
                int resultArea = result.getWidth() * result.getHeight();
                if (area >= w * h)
                    continue;
                if (area <= resultArea && resultArea <= w * h)
                    continue;
            }
            result = new Size(size.width, size.height);
        }
        return result;
    }

    /**
     * Picks the size with the largest area; with equal areas the first listed wins because the
     * comparison is strict. Returns null when the list is empty.
     */
    private Size findLargestPreviewSize(final Camera.Parameters p) {
        Size result = null;
        Camera.Size size = null;
        Iterator<Camera.Size> it = p.getSupportedPreviewSizes().iterator();
        int area = 0;

        while(it.hasNext()) {
            size = it.next();
            if ((result == null) || (size.width * size.height > area)) {
                result = new Size(size.width, size.height);
                area = size.width * size.height;
            }
        }
        return result;
    }

    /**
     * Low quality targets the area of 960x540 through findPreviewSizeNear.
     */
    private Size findDefaultPreviewSize(final Camera.Parameters p) {
        return findPreviewSizeNear(p, 960, 540);
    }

    /**
     * Width over height, e.g. 1280x720 gives about 1.78.
     */
    private double computeAspectRatio(CameraHolder camera, int width, int height) {
        return (double) width / height;
    }

    /**
     * Reads the same preference the quality menu items write; absent means HIGH_QUALITY.
     */
    private int getQualityPreference(){
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREFERENCE_KEY_QUALITY, HIGH_QUALITY);
    }

    /**
     * True when the low and high quality choices give different sizes, i.e. when offering a
     * quality choice would change anything.
     */
    private boolean hasQualitySizeChanged(final Camera.Parameters p) {
        Size defaultSize = findDefaultPreviewSize(p);
        Size largestSize = findLargestPreviewSize(p);

        return !defaultSize.equals(largestSize);
    }

    /**
     * Saves the sketch provider's preferences when one exists and detaches the overlay from the
     * fragment's root view.
     */
    private void removeOverlay() {
        if (sketchActionProvider != null){
            sketchActionProvider.savePreferences();
        }

        if (overlayView != null){
            ((ViewGroup)getView()).removeView(overlayView);
        }
    }

    /**
     * Opens the current camera and configures zoom, preview size, focus mode and orientation, then
     * starts the preview controller and focus handling. Any RuntimeException, including a failed
     * open, is shown in an error dialog instead of propagating.
     */
    private void startCameraPreview() {
        if (currentCamera != null) {
            try {
                currentCamera.open();
                Camera.Parameters params = currentCamera.camera.getParameters();
                // Read before configuration; onPreviewFrame uses it to pass on only NV21 frames.
                previewFormat = params.getPreviewFormat();
                logSupportedPreviewSizes(params);

                // The seek bar is the only path that writes zoom to the camera; pinch gestures
                // move the seek bar, and its listener applies the value.
                if (params.isZoomSupported()) {
                    zoomSeekBar.setMax(params.getMaxZoom());
                    zoomSeekBar.setProgress(params.getZoom());
                    zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (currentCamera.camera != null && currentCamera.camera.getParameters().isZoomSupported()) {
                                Camera.Parameters params = currentCamera.camera.getParameters();
                                params.setZoom(progress);
                                currentCamera.camera.setParameters(params);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                }

                hasMultipleCameras();

                SharedPreferences prefs = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

                // Set some optional parameters
                Size defaultSize = findDefaultPreviewSize(params);
                Size largestSize = findLargestPreviewSize(params);
                // The stored quality picks the largest size or the size near 960x540;
                // configurePreviewSize also builds the pipeline for that size.
                configurePreviewSize(params, (prefs.getInt(PREFERENCE_KEY_QUALITY, HIGH_QUALITY) == 1) ? largestSize : defaultSize);

                setDefaultFocusMode(params);

                // Capability flags and the focus manager are updated only when the camera accepts
                // the parameters; on failure they keep their previous values.
                if (applyParameters(params)) {
                    autoFocusSupported = listContains(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
                    focusAreasSupported = (params.getMaxNumFocusAreas() > 0) && autoFocusSupported;
                    meteringAreasSupported = (params.getMaxNumMeteringAreas() > 0);

                    focusManager.initializeParameters(params);
                }

                // keep the preview horizontally centred in its frame when the preview size changes
                previewSurface = new PreviewController(currentCamera.camera, previewView.getHolder(), this, new PreviewController.PreviewSizeListener() {
                    @Override
                    public void onSizeChanged(int width, int height) {
                        previewView.setTranslationX((previewFrame.getWidth() - width)/2);
                    }
                });
                previewSurface.start();

                focusManager.resetTouchFocus();
                focusManager.onPreviewStarted();

                previewView.setOnTouchListener(this);

                // The front camera flag is passed so the focus manager can treat the mirrored
                // preview accordingly.
                focusManager.initialize(focusIndicatorLayout, previewView, faceView,
                        this, Camera.CameraInfo.CAMERA_FACING_FRONT == currentCamera.facing, 0);

                // start the frame rate profiler
                fpsProber.reset();
                fpsProber.start();

                // Orientation is applied after the preview controller has started and also sets
                // the orientation sent with each frame.
                updateDisplayOrientation();
                getActivity().invalidateOptionsMenu();
            } catch (RuntimeException e) {
                e.printStackTrace();
                Exception ex = e;
                DialogFragment errorDialog = ExceptionAlertDialogFragment.fromThrowable(getString(R.string.title_exception_dialog) + " - " + ex.getClass().getName(), e);
                errorDialog.show(getFragmentManager(), "ExceptionAlertDialogFragment");
            }
        }
    }

    private boolean isPreviewSize(Camera.Parameters p, Size size) {
        Camera.Size psize = p.getPreviewSize();
        return (new Size(psize.width, psize.height)).equals(size);
    }


    /**
     * Keeps the first camera of each facing. The current camera becomes the first matching
     * preferredFacing, or the first enumerated one if none matches: with camera 0 back and camera
     * 1 front and front preferred, current is 0 after the first pass and 1 after the second.
     */
    private void enumerateCameras() {
        int numberOfCameras = Camera.getNumberOfCameras();
        log("LiveCamViewerFragment", "numberOfCameras:" + numberOfCameras);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameras.get(cameraInfo.facing) == null) {
                CameraHolder holder = new CameraHolder(i, cameraInfo.facing, cameraInfo.orientation);
                cameras.put(cameraInfo.facing, holder);
                if (preferredFacing == cameraInfo.facing || currentCamera == null) {
                    currentCamera = holder;
                }
            }
        }

        getActivity().invalidateOptionsMenu();
    }

    private SketchActionProvider sketchActionProvider;


    /**
     * Closes the current camera and pipeline and opens the other facing; callers check for at
     * least two cameras first. Unlike markPreviewActive it does not change the flag that gates
     * frame forwarding.
     */
    public void switchCamera() {
        if (previewSurface != null) {
            previewSurface.stop();
            previewSurface = null;
        }

        if (currentCamera != null) {
            currentCamera.release();
            // Back switches to front and any other facing switches to back; the preferred facing
            // follows so recreation keeps the choice.
            if (currentCamera.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                currentCamera = cameras.get(Camera.CameraInfo.CAMERA_FACING_FRONT);
                preferredFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                currentCamera = cameras.get(Camera.CameraInfo.CAMERA_FACING_BACK);
                preferredFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            focusManager.onPreviewStopped();
            focusManager.onCameraReleased();
        }
        releaseFrameProcessor();
        startCameraPreview();
    }

    /**
     * The shutter stays disabled until onPreviewFrame sees the new size; commit writes the
     * preference synchronously before the preview restarts with the largest size.
     */
    public void setHighQuality() {
        disableShutter();

        SharedPreferences shares = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        shares.edit().putInt(PREFERENCE_KEY_QUALITY, HIGH_QUALITY).commit();
        restartPreviewWithSize(findLargestPreviewSize(currentCamera.camera.getParameters()));
    }

    /**
     * Same sequence as setHighQuality, with the size near 960x540.
     */
    public void setLowQuality() {
        disableShutter();

        SharedPreferences shares = getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        shares.edit().putInt(PREFERENCE_KEY_QUALITY, LOW_QUALITY).commit();
        restartPreviewWithSize(findDefaultPreviewSize(currentCamera.camera.getParameters()));
    }

    /**
     * Touches are ignored unless the camera supports focus or metering areas.
     */
    public boolean dispatchFocusTouch(MotionEvent event) {
        if (focusAreasSupported || meteringAreasSupported) {
            return focusManager.onTouch(event);
        }
        return false;
    }

    @Override
    public void roleDidChange(DisplayApi api, DisplayApi.Role newRole) {

    }

    /**
     * When frozen, finishes the mirror if an API manager exists; otherwise closes the camera. The
     * listener is removed and mirroring stopped in both cases.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi api) {
        if (isFrozen() && DeviceManager.getInstance().getApiManager() != null) {
            DeviceManager.getInstance().getApiManager().finishMirror();
        } else {
            releaseCamera();
        }
        unregisterDisplayListener();
    }

    /**
     * Frozen: resumes mirror capture of the still view. Live: reopens the camera so frames start
     * flowing again.
     */
    @Override
    public void remoteRequestToStartDisplaying(DisplayApi api, int screenWidth, int screenHeight) {
        if (isFrozen()) {
            DeviceManager.getInstance().getApiManager().startMirrorCapture();
        } else {
            releaseCamera();
            markPreviewActive();
        }
    }

    /**
     * Frozen: finishes the mirror. Live: keeps the camera running but stops forwarding frames.
     */
    @Override
    public void remoteRequestToStopDisplaying(DisplayApi api) {
        if (isFrozen()) {
            DeviceManager.getInstance().getApiManager().finishMirror();
        } else {
            markPreviewInactive();
        }
    }

    public boolean hasMultipleCameras() {
        return cameras.size() > 1;
    }

    /**
     * Off switches to torch and any other mode switches to off; a camera reporting no flash mode
     * is left unchanged.
     */
    public void toggleFlash() {
        if (currentCamera != null) {
            Camera camera = currentCamera.camera;
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                String flashMode = params.getFlashMode();
                if (flashMode != null) {
                    if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    currentCamera.camera.setParameters(params);
                }
            }
        }
    }

    /**
     * freeze or resume preview
     */
    public void onShutterClick() {
        if (isFrozen())
            unfreeze();
        else
            freeze();
    }

    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Unfreeze to resume the preview
     */
    public void unfreeze() {
        if (isFrozen()) {
            resetPreview();
        }
    }

    /**
     * Freeze the preview on the current frame
     */
    public void freeze() {
        if (!isFrozen()) {
            captureFrame();
        }
    }

    /**
     * The result comes back through onAutoFocus, which passes it to the focus manager.
     */
    @Override
    public void autoFocus() {
        currentCamera.camera.autoFocus(this);
    }

    @Override
    public void cancelAutoFocus() {
    }

    @Override
    public void startFaceDetection() {

    }


    @Override
    public void stopFaceDetection() {

    }

    /**
     * Applies the focus manager's areas where supported and its focus mode, clearing any override
     * first; focusMode is updated only when the camera accepts the change, and the menu is rebuilt
     * so the autofocus item follows.
     */
    @Override
    public void setFocusParameters() {
        synchronized (this) {
            Camera.Parameters params = currentCamera.camera.getParameters();

            if (focusAreasSupported) {
                params.setFocusAreas(focusManager.getFocusAreas());
            }
            if (meteringAreasSupported) {
                params.setMeteringAreas(focusManager.getMeteringAreas());
            }
            focusManager.overrideFocusMode(null);
            params.setFocusMode(focusManager.getFocusMode());
            if (applyParameters(params)) {
                focusMode = params.getFocusMode();
            }

            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The menu treats the frozen state as capturing.
     */
    public boolean isCapturing() {
        return isFrozen();
    }

    /**
     * Reports to the focus manager that no capture was performed.
     */
    @Override
    public boolean capture() {
        return false;
    }

    @Override
    public void onAutoFocus(boolean focused, Camera camera) {
        focusManager.onAutoFocus(focused);
    }

    /**
     * A device change restarts the live camera so streaming resumes with the new device; a frozen
     * view is left alone.
     */
    @Override
    public void onDeviceChanged(DeviceInfo device) {
        if (!isFrozen()) {
            releaseCamera();
            markPreviewActive();
        }
    }

    /**
     * Pairs a camera ID with the facing and mounting orientation read during enumeration; camera
     * is null whenever the device is closed, which other methods check before use.
     */
    private class CameraHolder {
        public Camera camera;
        public final int cameraId;
        public final int facing;
        public final int orientation;

        public CameraHolder(int cameraId, int facing, int orientation) {
            this.cameraId = cameraId;
            this.facing = facing;
            this.orientation = orientation;
        }

        /**
         * Opens the device once and returns the same instance until release.
         */
        public Camera open() {
            if (camera != null) {
                return camera;
            }
            return camera = Camera.open(cameraId);
        }

        /**
         * Stops the preview and clears the callback before releasing, so no frame is delivered for
         * a released camera, then nulls the field so open can start it again.
         */
        public void release() {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

    }
}
