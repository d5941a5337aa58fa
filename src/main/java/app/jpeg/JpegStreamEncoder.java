/*
 * Holds one shared encoder whose buffer is reused. encode clears the buffer, compresses the whole
 * frame into it and wraps a copy of the bytes in a fresh stream.
 */
package app.jpeg;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Encodes YUV frames as JPEG. The stream it gives holds the whole image, so available() is its
 * length.
 */
public class JpegStreamEncoder {
    private static final JpegStreamEncoder instance = new JpegStreamEncoder();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public static JpegStreamEncoder getInstance() {
        return instance;
    }

    public InputStream encode(YuvImage image, int quality) {
        // The buffer is shared by every caller of the singleton, so calls must not overlap.
        // toByteArray copies, so streams already returned survive the next reset.
        buffer.reset();
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), quality, buffer);
        return new ByteArrayInputStream(buffer.toByteArray());
    }
}
