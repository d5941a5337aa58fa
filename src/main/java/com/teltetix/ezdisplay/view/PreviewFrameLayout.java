/*
 * RelativeLayout that sizes itself to the largest box of a set aspect ratio inside the space
 * offered, then measures its children to that exact size. The ratio starts at 4:3 and is inverted
 * in portrait.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PreviewFrameLayout extends RelativeLayout {

    private double aspectRatio;

    public PreviewFrameLayout(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
        setAspectRatio(4.0 / 3.0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int previewWidth = MeasureSpec.getSize(widthSpec);
        int previewHeight = MeasureSpec.getSize(heightSpec);

        // Get the padding of the border background.
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Resize the preview frame with correct aspect ratio.
        previewWidth -= hPadding;
        previewHeight -= vPadding;

        // Keeps whichever side limits the fit: with 1000x600 inside the padding and ratio 4/3,
        // 1000 exceeds 800, so the width becomes 800; with 600x1000 the height becomes 450. Adding
        // 0.5 rounds to the nearest pixel.
        if (previewWidth > previewHeight * aspectRatio) {
            previewWidth = (int) ((double) previewHeight * aspectRatio + 0.5);
        } else {
            previewHeight = (int) ((double) previewWidth / aspectRatio + 0.5);
        }

        // Add the padding of the border.
        previewWidth += hPadding;
        previewHeight += vPadding;

        // Ask children to follow the new preview dimension.
        super.onMeasure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0)
            throw new IllegalArgumentException();

        // Orientation is read when the ratio is set, so a later rotation has no effect until this
        // is called again; in portrait 4/3 becomes 0.75.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ratio = 1.0 / ratio;
        }

        // Layout is requested only when the ratio actually changes.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    public interface OnSizeChangedListener {
    }
}
