/*
 * A freehand stroke drawn as an android Path that also records each vertex as a TouchPoint.
 * Because the Path itself is not written to a parcel, the point list is written instead and
 * replayed into a new Path when the object is read back. The paint is written after the points as
 * a fixed sequence of fields, and readPaint must read them in that same order. A paint with any
 * PorterDuffXfermode is written only as a flag, and is restored as CLEAR mode.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import touch.TouchPoint;

public class PathGraphic implements Graphic {

    public static final Parcelable.Creator<PathGraphic> CREATOR = new Parcelable.Creator<PathGraphic>() {

        public PathGraphic createFromParcel(Parcel in) {
            return new PathGraphic(in);
        }

        public PathGraphic[] newArray(int size) {
            return new PathGraphic[size];
        }
    };

    private static Paint readPaint(Parcel in) {
        Paint paint = new Paint();
        // Color is set before alpha, so the separately stored alpha overrides the alpha carried in
        // the color int.
        paint.setColor(in.readInt());
        paint.setStrokeWidth(in.readFloat());
        paint.setAlpha(in.readInt());
        paint.setAntiAlias(in.readByte() == (byte) 1);
        // Reads back the enum names written with toString in writePaint.
        paint.setStrokeCap(Paint.Cap.valueOf(in.readString()));
        paint.setStyle(Paint.Style.valueOf(in.readString()));

        if (in.readByte() == (byte) 1) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        return paint;
    }

    private static void writePaint(Paint paint, Parcel out) {
        out.writeInt(paint.getColor());
        out.writeFloat(paint.getStrokeWidth());
        out.writeInt(paint.getAlpha());
        out.writeByte((byte) (paint.isAntiAlias() ? 1 : 0));
        out.writeString(paint.getStrokeCap().toString());
        out.writeString(paint.getStyle().toString());

        Xfermode xfermode = paint.getXfermode();

        // Only a flag is written, not the actual Porter-Duff mode.
        if (xfermode != null && xfermode instanceof PorterDuffXfermode) {
            out.writeByte((byte) 1);
        } else {
            out.writeByte((byte) 0);
        }
    }

    private final Paint paint;

    private final Path path = new Path();

    /**
     * Every vertex in path order, starting with the moveTo point, kept so the path can be rebuilt
     * from a parcel.
     */
    private final ArrayList points = new ArrayList<>();

    public PathGraphic(float startX, float startY, Paint paint) {
        super();
        // The paint is copied, so later changes to the caller's paint leave this stroke unchanged.
        this.paint = new Paint(paint);
        path.moveTo(startX, startY);
        points.add(new TouchPoint(startX, startY));
    }

    private PathGraphic(Parcel in) {
        // The points come first in the parcel, so they must be read before the paint.
        points.addAll(Arrays.asList(in.readArray(PathGraphic.class.getClassLoader())));
        Iterator iterator = points.iterator();

        // The first point starts the path with moveTo and each later one adds a line; an empty
        // array leaves the path empty.
        if (iterator.hasNext()) {
            TouchPoint p = (TouchPoint) iterator.next();
            path.moveTo(p.x, p.y);

            while (iterator.hasNext()) {
                p = (TouchPoint) iterator.next();
                path.lineTo(p.x, p.y);
            }
        }

        paint = readPaint(in);
    }

    public int describeContents() {
        return 0;
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    public Paint getPaint() {
        return paint;
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        points.add(new TouchPoint(x, y));
    }

    public void writeToParcel(Parcel out, int flags) {
        // Written in the order the Parcel constructor reads it: points first, then the paint
        // fields.
        out.writeArray(points.toArray());
        writePaint(paint, out);
    }
}
