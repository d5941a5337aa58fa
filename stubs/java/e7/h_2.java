package e7;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Stand-in for the sticker library's sticker (not served), under the name that the photo editor
 * uses: something drawn at its own size, placed, scaled and turned by its matrix.
 */
public abstract class h_2 {
    private final Matrix matrix = new Matrix();

    public abstract void draw(Canvas canvas);

    public abstract int getWidth();

    public abstract int getHeight();

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * The sticker's place in the view.
     */
    public RectF getBound() {
        RectF bound = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(bound);
        return bound;
    }
}
