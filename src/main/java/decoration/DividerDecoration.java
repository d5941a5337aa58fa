/*
 * Draws a solid bar of fixed pixel height under each visible row of a RecyclerView. getItemOffsets
 * reserves that height below every item and onDraw paints into the gap it leaves, so the two must
 * use the same thickness. The paint starts with a default colour that setColor can replace.
 */
package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A line of the given thickness (in pixels) under each row of a list, in the given colour.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int thickness;

    public DividerDecoration(Context context, int thickness) {
        this.thickness = thickness;
        paint.setColor(0xFF888888);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(android.graphics.Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is offset, so rows gain no space at left, top or right, and the last row
        // also gets a gap below it.
        outRect.set(0, 0, 0, thickness);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The bar runs across the parent's width inside its left and right padding. It starts
            // at the child's bottom edge and is exactly thickness tall, filling the gap reserved
            // above.
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                    child.getBottom() + thickness, paint);
        }
    }
}
