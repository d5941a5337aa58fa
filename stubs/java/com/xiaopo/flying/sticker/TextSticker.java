package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import e7.h_2;

/**
 * Stand-in for the sticker library's text sticker (not served): a line of text, its text set by
 * B, its size (sp) by A and its colour by C; z measures it again; x gives the text.
 */
public class TextSticker extends h_2 {
    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private String text = "";

    public TextSticker(Context context) {
        this.context = context;
        A(18);
    }

    public TextSticker B(String text) {
        this.text = text;
        return this;
    }

    public TextSticker A(int sizeSp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.getResources().getDisplayMetrics()));
        return this;
    }

    public TextSticker C(int color) {
        paint.setColor(color);
        return this;
    }

    public TextSticker z() {
        paint.getTextBounds(text, 0, text.length(), bounds);
        return this;
    }

    public String x() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(getMatrix());
        // Draws a single line, while the library's TextSticker lays the text out over lines with a
        // StaticLayout and shrinks its size to fit its bounds.
        canvas.drawText(text, -bounds.left, -bounds.top, paint);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return Math.max(bounds.width(), 1);
    }

    @Override
    public int getHeight() {
        return Math.max(bounds.height(), 1);
    }
}
