/*
 * Gives Robolectric a back and a front camera and lets a test drive the live camera screen's
 * preview. A test calls give before the screen opens a camera. Once the screen's view exists, it
 * calls previewing to fire the surface callbacks and fetch the open Camera. It then calls frame to
 * push frames into that camera's preview callback.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import com.teltetix.mitenor.R;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's cameras, which Robolectric doesn't have: a back and a front camera, whose preview
 * makes no frames by itself.
 */
public final class Cameras {
    private Cameras() {
    }

    public static void give() {
        // Each camera is registered with its facing value as its id, so id 0 is the back camera
        // and id 1 the front.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * The camera that the live camera's screen holds, once its preview runs (the surface that
     * Robolectric's view never makes is made here); null while it holds none.
     */
    public static Camera previewing(LiveCamViewerFragment screen) throws Exception {
        SurfaceView preview = screen.getView().findViewById(R.id.preview_view);
        // Every callback registered on the view's holder gets surfaceCreated, which Robolectric
        // never sends on its own.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // currentCamera is private and holds an object whose own private camera field is the
        // Camera, so both are read by reflection.
        Field current = LiveCamViewerFragment.class.getDeclaredField("currentCamera");
        current.setAccessible(true);
        Object holder = current.get(screen);
        if (holder == null) {
            return null;
        }
        Field camera = holder.getClass().getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(holder);
    }

    /**
     * One preview frame (NV21, of the preview's size) from the camera.
     */
    public static void frame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 takes 12 bits a pixel, a full luma plane and a half-size chroma plane; 640x480
        // gives 460800 bytes, all zero.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }
}
