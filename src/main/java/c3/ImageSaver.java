package c3;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the live camera's last frame in the app's cache, so that a recreated screen shows it
 * again.
 */
public final class ImageSaver {
    private static final String LAST_FRAME = "live_cam_last_frame.jpg";

    private ImageSaver() {
    }

    public static void saveLastFrame(Context context, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), LAST_FRAME))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved frame, or null when there is none.
     */
    public static File getLastFrameFile(Context context) {
        File file = new File(context.getCacheDir(), LAST_FRAME);
        return file.exists() ? file : null;
    }
}
