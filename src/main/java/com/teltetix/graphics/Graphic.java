/*
 * Contract for a parcelable shape that exposes its paint and draws itself.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;

public interface Graphic extends Parcelable {

    public Paint getPaint();

    public void draw(Canvas canvas);
}
