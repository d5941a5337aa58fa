/*
 * A custom view that turns touches into strokes or pointer dots, following each finger by its
 * pointer id. onTouchEvent sends down, move and up events to handlers. A down creates a
 * PathGraphic or PointerGraphic with the current paint, and a move extends it while invalidating
 * only the area it touched. An up either removes a pointer dot or finishes a path, baking it into
 * the backing bitmap when that bitmap has a canvas. pointerPoints, pointerGraphics and graphics
 * are shared by these handlers and onDraw. The graphics and the bitmap survive instance-state
 * saving through a Bundle.
 */
package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.teltetix.graphics.Graphic;
import com.teltetix.graphics.PathGraphic;
import com.teltetix.graphics.PointerGraphic;

import app.util.LogUtil;

import java.util.ArrayList;

import touch.TouchPoint;

/**
 * Draws the graphics list on top of an optional retained bitmap, feeding it from multi-pointer
 * touch input.
 */
public class SketchView extends View {

    public interface SketchDelegate {
    }

    public interface DrawingToolDelegate {

        /**
         * Returns the paint for new graphics; it is read again on each down and each invalidation.
         */
        public Paint getPaint();

        /**
         * Chooses between a moving dot (true) and a drawn path (false) for new pointers.
         */
        public boolean isPointerMode();
    }

    /**
     * Maps each active pointer id to its last known TouchPoint, which is the start of the next
     * invalidated segment.
     */
    private final SparseArray pointerPoints = new SparseArray<>();

    /**
     * Maps each active pointer id to the graphic it is currently building; entries are removed on
     * pointer up.
     */
    private final SparseArray pointerGraphics = new SparseArray<>();

    /**
     * Drawing order for onDraw; paths stay here until they are baked into the bitmap, and pointer
     * dots stay only while their pointer is down.
     */
    private final ArrayList<Graphic> graphics = new ArrayList<>();

    /**
     * Retained drawing surface; onSizeChanged and clear release it.
     */
    private Bitmap bitmap;

    private Canvas bitmapCanvas;

    private DrawingToolDelegate drawingToolDelegate;

    /**
     * Created lazily by getCurrentPaint and used only when no drawing tool delegate is set.
     */
    private Paint defaultPaint;

    public SketchView(Context context) {
        super(context);

        // Each constructor gives the view a hardware layer, so it is rendered into an offscreen
        // buffer before compositing.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public SketchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public SketchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public SketchDelegate getDelegate() {
        return null;
    }

    public void setDelegate(SketchDelegate delegate) {
    }

    public DrawingToolDelegate getDrawingToolDelegate() {
        return drawingToolDelegate;
    }

    public void setDrawingToolDelegate(DrawingToolDelegate drawingToolDelegate) {
        this.drawingToolDelegate = drawingToolDelegate;
    }

    private void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        bitmapCanvas = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Releases the bitmap because its dimensions no longer match the new view size.
        recycleBitmap();
    }

    public void clear() {
        // Recycles the bitmap before clearing, so clearCanvas only empties the graphics list and
        // redraws.
        recycleBitmap();
        clearCanvas();
    }

    @Override
    public void buildDrawingCache(boolean autoScale) {
        super.buildDrawingCache(autoScale);
    }

    public void clearCanvas() {
        if (bitmapCanvas != null) {
            // CLEAR mode zeroes every pixel, including alpha, instead of painting over them.
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        graphics.clear();
        invalidate();
    }

    @Override
    public Bitmap getDrawingCache() {
        return super.getDrawingCache();
    }

    /**
     * Reused by onDraw so no Rect is allocated on each frame.
     */
    private final Rect clipBounds = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {

        if (bitmap != null) {
            // First pass: only graphics whose paint has a PorterDuffXfermode are drawn into the
            // bitmap, so their blend mode acts on the retained pixels.
            for (Graphic graphic : graphics) {
                Xfermode xfermode = graphic.getPaint().getXfermode();

                if (xfermode == null || !(xfermode instanceof PorterDuffXfermode)) {
                    continue;
                }

                graphic.draw(bitmapCanvas);
            }

            if (canvas.getClipBounds(clipBounds)) {
                // Copies only the dirty region, using the same rect as source and destination, so
                // bitmap and view pixels line up one to one.
                canvas.drawBitmap(bitmap, clipBounds, clipBounds, null);
            }

            // Second pass: every other graphic is drawn straight onto the view canvas above the
            // bitmap.
            for (Graphic graphic : graphics) {
                Xfermode xfermode = graphic.getPaint().getXfermode();

                if (xfermode != null && xfermode instanceof PorterDuffXfermode) {
                    continue;
                }

                graphic.draw(canvas);
            }
        } else {
            // With no bitmap, every graphic is drawn directly in list order.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The keys read here must match those written by onSaveInstanceState; the view's own
        // fields are restored before the parent state.
        if (state != null && state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("super_view_state");
            bitmap = bundle.getParcelable("bitmap");
            ArrayList paths = bundle.getParcelableArrayList("orderedGraphics");

            // A missing list leaves the current graphics untouched rather than emptying them.
            if (paths != null) {
                graphics.clear();
                graphics.addAll(paths);
            }

            super.onRestoreInstanceState(superState);

        } else {
            super.onRestoreInstanceState(null);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("super_view_state", superState);
        bundle.putParcelable("bitmap", bitmap);
        // Saves a copy of the list, so later changes to graphics do not touch the saved state.
        bundle.putParcelableArrayList("orderedGraphics", new ArrayList<>(graphics));
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops the parent from taking over the gesture, for example to scroll, while the user
        // draws.
        getParent().requestDisallowInterceptTouchEvent(true);

        LogUtil.logVerbose("SketchView", "event.getActionMasked():" + event.getActionMasked()
                + " event.getPointerCount():" + event.getPointerCount());
        // Handlers are chosen by the masked action, so the first and any extra pointers share the
        // same down and up handlers.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            onPointerDown(event);
            break;
        case MotionEvent.ACTION_MOVE:
            onPointerMove(event);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            onPointerUp(event);
            break;
        }

        // Returning true keeps this view receiving the later move and up events of the gesture.
        return true;
    }

    private void onPointerDown(MotionEvent event) {
        // The action index finds the pointer that changed in this event; the id stays stable for
        // that pointer across later events.
        final int idx = event.getActionIndex();
        final int id = event.getPointerId(idx);
        float x = event.getX(idx);
        float y = event.getY(idx);

        LogUtil.logVerbose("SketchView", "getCurrentPaint.getColor():" + getCurrentPaint().getColor());

        // Keep track of the points associated with this pointer.
        TouchPoint point = (TouchPoint) pointerPoints.get(id);

        // A TouchPoint left over for a reused id is overwritten in place instead of being
        // reallocated.
        if (point == null) {
            point = new TouchPoint(x, y);
            pointerPoints.put(id, point);
        } else {
            point.x = x;
            point.y = y;
        }

        Graphic graphic;

        if (usesPointerGraphic()) {
            // The dot has a fixed radius of 10 and copies the current paint.
            final PointerGraphic pointerGraphic = new PointerGraphic(getCurrentPaint(), 10.f);
            pointerGraphic.setCenterX(x);
            pointerGraphic.setCenterY(y);
            graphic = pointerGraphic;
        } else {
            graphic = new PathGraphic(x, y, getCurrentPaint());
        }

        // The graphic is stored by id so moves and ups can find it, and appended to graphics so it
        // draws above earlier ones.
        pointerGraphics.put(id, graphic);
        graphics.add(graphic);

        LogUtil.logVerbose("SketchView", "onPointerDown: x:" + x + ", y:" + y + ", id:" + id);
    }

    private Paint getCurrentPaint() {
        // A delegate's paint always takes priority; the default paint is a 5-wide red round-capped
        // stroke.
        if (drawingToolDelegate != null) {
            return drawingToolDelegate.getPaint();
        }

        if (defaultPaint == null) {
            defaultPaint = new Paint();
            defaultPaint.setColor(Color.RED);
            defaultPaint.setStrokeWidth(5.f);
            defaultPaint.setStrokeCap(Paint.Cap.ROUND);
            defaultPaint.setStyle(Paint.Style.STROKE);
        }

        return defaultPaint;
    }

    private boolean usesPointerGraphic() {
        if (drawingToolDelegate != null) {
            return drawingToolDelegate.isPointerMode();
        }

        return false;
    }

    private void onPointerMove(MotionEvent event) {
        final int historySize = event.getHistorySize();
        LogUtil.logVerbose("SketchView", "onPointerMove: historySize:" + historySize);

        // Loops over the tracked pointer ids, because one move event carries every pointer that is
        // down.
        for (int i = 0; i < pointerPoints.size(); i++) {
            final int p = pointerPoints.keyAt(i);
            // The index of an id can shift between events, so it is looked up fresh; -1 means the
            // pointer is absent from this event and is skipped.
            final int idx = event.findPointerIndex(p);

            if (idx < 0) {
                continue;
            }

            Graphic graphic = (Graphic) pointerGraphics.get(p);
            TouchPoint point = (TouchPoint) pointerPoints.get(p);
            float x = event.getX(idx);
            float y = event.getY(idx);

            if (graphic instanceof PointerGraphic) {
                final PointerGraphic pointerGraphic = (PointerGraphic) graphic;
                // Invalidates both the old and the new circle bounds, so the previous dot is
                // erased and the new one drawn.
                invalidatePoint(pointerGraphic.getCenterX(), pointerGraphic.getCenterY(),
                        pointerGraphic.getRadius());
                pointerGraphic.setCenterX(x);
                pointerGraphic.setCenterY(y);
                invalidatePoint(pointerGraphic.getCenterX(), pointerGraphic.getCenterY(),
                        pointerGraphic.getRadius());
            } else if (graphic instanceof PathGraphic) {
                final PathGraphic pathGraphic = (PathGraphic) graphic;

                // Historical samples batched into this event are added first, oldest to newest, so
                // fast strokes keep every sampled point; each segment starts from the last
                // recorded point.
                for (int j = 0; j < historySize; j++) {
                    final float hx = event.getHistoricalX(idx, j);
                    final float hy = event.getHistoricalY(idx, j);
                    pathGraphic.lineTo(hx, hy);
                    invalidateSegment(point.x, point.y, hx, hy);
                    point.x = hx;
                    point.y = hy;
                }

                pathGraphic.lineTo(x, y);
                invalidateSegment(point.x, point.y, x, y);

            }

            // Records the final position as the start of the next move's first segment.
            point.x = x;
            point.y = y;

            LogUtil.logVerbose("SketchView", "onPointerMove: x:" + x + ", y:" + y + ", id:" + p);
        }
    }

    private void invalidateSegment(float startX, float startY, float endX, float endY) {
        final Paint pathPaint = getCurrentPaint();
        // Bounding box of the segment, rounded outward. Example: (10.2,20.7) to (30.5,5.1) gives
        // (10,5,31,21).
        final Rect rect = new Rect((int) Math.floor(Math.min(startX, endX)),
                (int) Math.floor(Math.min(startY, endY)),
                (int) Math.ceil(Math.max(startX, endX)), (int) Math.ceil(Math.max(startY, endY)));
        // The negative inset grows the box by half the stroke width, rounded up, on each side.
        // With width 5 the inset is -3, so the box above becomes (7,2,34,24). The current paint's
        // width is used, not the graphic's own paint.
        int inset = -(int) Math.ceil(pathPaint.getStrokeWidth() / 2.f);
        rect.inset(inset, inset);
        invalidate(rect);
    }

    private void invalidatePoint(float centerX, float centerY, float radius) {
        // Square that bounds the circle; the int casts drop the fractions. Example: center
        // (50.7,40.2) with radius 10 gives (40,30,60,50).
        final RectF pointRect = new RectF(centerX - radius, centerY - radius, centerX + radius,
                centerY + radius);
        Rect rect = new Rect((int) pointRect.left, (int) pointRect.top, (int) pointRect.right,
                (int) pointRect.bottom);
        invalidate(rect);
    }

    private void onPointerUp(MotionEvent event) {
        final int upId = event.getPointerId(event.getActionIndex());
        // Looks up the index from the id again so position and graphic come from the same pointer.
        final int idx = event.findPointerIndex(upId);

        if (idx >= 0) {
            Graphic graphic = (Graphic) pointerGraphics.get(upId);
            TouchPoint point = (TouchPoint) pointerPoints.get(upId);
            float x = event.getX(idx);
            float y = event.getY(idx);

            LogUtil.logVerbose("SketchView", "onPointerUp: x:" + x + ", y:" + y + ", id:" + upId);

            if (graphic instanceof PointerGraphic) {
                final PointerGraphic pointerGraphic = (PointerGraphic) graphic;
                // Invalidates the dot's area and removes it from graphics, so it disappears once
                // the pointer lifts.
                invalidatePoint(pointerGraphic.getCenterX(), pointerGraphic.getCenterY(),
                        pointerGraphic.getRadius());
                graphics.remove(graphic);
            } else if (graphic instanceof PathGraphic) {
                final PathGraphic pathGraphic = (PathGraphic) graphic;
                // Adds the lift point so the stroke ends exactly where the pointer left the
                // screen.
                pathGraphic.lineTo(x, y);

                // When a bitmap canvas exists the finished stroke is painted into it and dropped
                // from the list; otherwise it stays in graphics and is redrawn on every frame.
                if (bitmapCanvas != null) {
                    graphic.draw(bitmapCanvas);
                    graphics.remove(graphic);
                }

                invalidateSegment(point.x, point.y, x, y);
            }

            point.x = point.y = -1000000;
            // Removing both id entries stops later moves from updating this graphic.
            pointerPoints.delete(upId);
            pointerGraphics.delete(upId);
        }
    }
}
