/*
 * A filled circle of fixed radius that marks a pointer's position. SketchView moves it by setting
 * the center and invalidates the old and new bounds around each move. The paint is copied at
 * construction. The center starts at 0,0 until it is set. Each draw puts a new radial gradient
 * shader centered on the current position into the paint, so the shader follows the moving dot.
 */
package com.teltetix.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

public class PointerGraphic implements Graphic {

	public static final Parcelable.Creator<PointerGraphic> CREATOR = new Parcelable.Creator<PointerGraphic>() {

		public PointerGraphic createFromParcel(Parcel in) {
			return new PointerGraphic(in);
		}

		public PointerGraphic[] newArray(int size) {
			return new PointerGraphic[size];
		}
	};

	private final Paint paint;

	private final float radius;

	private float centerX;

	private float centerY;

	public PointerGraphic(Paint paint, float radius) {
		super();
		this.paint = new Paint(paint);
		this.radius = radius;
	}

	private PointerGraphic(Parcel in) {
		paint = null;
		radius = 0;
	}

	public int describeContents() {
		return 0;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	public Paint getPaint() {
		return paint;
	}

	public float getRadius() {
		return radius;
	}

	public void setCenterX(float centerX) {
		this.centerX = centerX;
	}

	public void setCenterY(float centerY) {
		this.centerY = centerY;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}

	public void draw(Canvas canvas) {
		// The gradient is rebuilt on every draw because its center is fixed when it is created and
		// the dot may have moved.
		paint.setShader(new RadialGradient(centerX, centerY, radius, Color.RED,
				0xff0000, Shader.TileMode.CLAMP));
		canvas.drawCircle(centerX, centerY, radius, paint);
	}
}
