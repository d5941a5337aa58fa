package com.android.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.ui.FaceView;
import com.android.camera.ui.RotateLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the camera app's focus manager (not served): a tap on the preview becomes the
 * camera's focus and metering area, and the camera focuses there when it can; otherwise the
 * first of the default focus modes that the camera has is used.
 */
public class FocusManager {
    private static final int AREA_HALF_SIZE = 100;
    private final String[] defaultFocusModes;
    private List<String> supportedFocusModes = Collections.emptyList();
    private String overrideFocusMode;
    private List<Camera.Area> focusAreas;
    private View previewView;
    private Listener listener;
    private boolean mirror;
    private boolean previewing;

    /**
     * What the focus manager asks of the camera screen.
     */
    public interface Listener {
        void autoFocus();

        void cancelAutoFocus();

        boolean capture();

        void startFaceDetection();

        void stopFaceDetection();

        void setFocusParameters();

        void playSound(int soundId);
    }

    public FocusManager(String[] defaultFocusModes) {
        this.defaultFocusModes = defaultFocusModes;
    }

    public void initializeParameters(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        supportedFocusModes = modes != null ? modes : Collections.<String>emptyList();
    }

    /**
     * Keeps only the preview view, listener and mirror flag; the focus indicator, face view and
     * display orientation go unused, whereas the camera app's FocusManager uses the orientation to
     * map taps into camera coordinates.
     */
    public void initialize(RotateLayout focusIndicator, View previewView, FaceView faceView, Listener listener, boolean mirror, int displayOrientation) {
        this.previewView = previewView;
        this.listener = listener;
        this.mirror = mirror;
    }

    /**
     * A tap focuses and meters on the area around it.
     */
    public boolean onTouch(MotionEvent event) {
        if (listener == null || !previewing || previewView.getWidth() == 0 || previewView.getHeight() == 0) {
            return false;
        }
        float x = mirror ? previewView.getWidth() - event.getX() : event.getX();
        int centerX = Math.round(x / previewView.getWidth() * 2000 - 1000);
        int centerY = Math.round(event.getY() / previewView.getHeight() * 2000 - 1000);
        Rect area = new Rect(clamp(centerX - AREA_HALF_SIZE), clamp(centerY - AREA_HALF_SIZE),
                clamp(centerX + AREA_HALF_SIZE), clamp(centerY + AREA_HALF_SIZE));
        focusAreas = new ArrayList<>();
        focusAreas.add(new Camera.Area(area, 1));
        listener.setFocusParameters();
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(getFocusMode())) {
            listener.autoFocus();
        }
        return true;
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    /**
     * Only plays a sound, while the camera app's FocusManager also updates its focus indicator.
     */
    public void onAutoFocus(boolean focused) {
        if (focused && listener != null) {
            listener.playSound(0);
        }
    }

    public List<Camera.Area> getFocusAreas() {
        return focusAreas;
    }

    /**
     * Same list as the focus areas, while the camera app's FocusManager meters on a larger area
     * around the tap.
     */
    public List<Camera.Area> getMeteringAreas() {
        return focusAreas;
    }

    public void overrideFocusMode(String focusMode) {
        overrideFocusMode = focusMode;
    }

    public String getFocusMode() {
        if (overrideFocusMode != null) {
            return overrideFocusMode;
        }
        if (focusAreas != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        for (String mode : defaultFocusModes) {
            if (supportedFocusModes.contains(mode)) {
                return mode;
            }
        }
        return supportedFocusModes.isEmpty() ? Camera.Parameters.FOCUS_MODE_AUTO : supportedFocusModes.get(0);
    }

    public void resetTouchFocus() {
        focusAreas = null;
    }

    public void onPreviewStarted() {
        previewing = true;
    }

    public void onPreviewStopped() {
        previewing = false;
    }

    public void onCameraReleased() {
        previewing = false;
        focusAreas = null;
    }

    public void removeMessages() {
        if (listener != null && previewing) {
            listener.cancelAutoFocus();
        }
    }
}
