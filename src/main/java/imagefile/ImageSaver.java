package imagefile;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a picture over a file: PNG for a .png file, JPEG otherwise.
 */
public abstract class ImageSaver {

    public static boolean saveBitmap(File file, Bitmap bitmap) {
        boolean png = file.getName().toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w("ImageSaver", "not saved: " + e);
            return false;
        }
    }
}
