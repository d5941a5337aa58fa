package e7;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the sticker library's corner icon (not served): a drawable drawn at one corner of
 * the chosen sticker (0 top left, 1 top right, 2 bottom left, 3 bottom right), and its event (B).
 */
public class b_2 {
    private final Drawable drawable;
    private final int position;
    private i_2 event;
    private float x, y;

    public b_2(Drawable drawable, int position) {
        this.drawable = drawable;
        this.position = position;
    }

    public void B(i_2 event) {
        this.event = event;
    }

    public i_2 getEvent() {
        return event;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Draws the icon centred on the corner.
     */
    public void draw(Canvas canvas, float x, float y) {
        this.x = x;
        this.y = y;
        int half = Math.max(drawable.getIntrinsicWidth(), 2) / 2;
        drawable.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
        drawable.draw(canvas);
    }

    public boolean contains(float touchX, float touchY) {
        int half = Math.max(drawable.getIntrinsicWidth(), 2) / 2;
        return Math.abs(touchX - x) <= half && Math.abs(touchY - y) <= half;
    }
}
