/*
 * Encodes bitmaps into files, choosing the format by file name; the live-frame file has a fixed
 * name in the cache directory.
 */
package c3;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes pictures to files: the live camera's last frame in the app's cache (so that a recreated
 * screen shows it again), and an edited photo over its file.
 */
public final class ImageSaver {
    private static final String LAST_FRAME = "live_cam_last_frame.jpg";

    private ImageSaver() {
    }

    public static void saveLastFrame(Context context, Bitmap bitmap) {
        // The fixed name ends in .jpg, so the frame is always stored as JPEG.
        saveBitmap(new File(context.getCacheDir(), LAST_FRAME), bitmap);
    }

    /**
     * Writes a picture over a file: PNG for a .png file, JPEG otherwise.
     */
    public static boolean saveBitmap(File file, Bitmap bitmap) {
        // The check ignores case: "PHOTO.PNG" is written as PNG.
        boolean png = file.getName().toLowerCase().endsWith(".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 affects JPEG only, since PNG is lossless. The stream is closed by the try
            // block either way.
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The saved frame, or null when there is none.
     */
    public static File getLastFrameFile(Context context) {
        File file = new File(context.getCacheDir(), LAST_FRAME);
        // A null means no frame has been saved, or the cache was cleared since.
        return file.exists() ? file : null;
    }
}
