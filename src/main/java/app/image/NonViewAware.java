/*
 * Implements ViewAware with no view behind it. Size and scale type come from the constructor
 * arguments, getWrappedView gives null and isCollected is always false. Both setters report
 * success and discard the image.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import app.assist.ImageScaleType;
import app.assist.ImageSize;

/**
 * {@link ViewAware} without a view: it only holds an image key, imageSize and scaleType.
 */
public class NonViewAware implements ViewAware {

	protected final String imageKey;
	protected final ImageSize imageSize;
	protected final ImageScaleType scaleType;

	public NonViewAware(String imageKey, ImageSize imageSize, ImageScaleType scaleType) {
		// Both are required because getWidth, getHeight and getScaleType read them without checks;
		// imageKey may be null or empty.
		if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
		if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");

		this.imageKey = imageKey;
		this.imageSize = imageSize;
		this.scaleType = scaleType;
	}

	@Override
	public boolean isCollected() {
		return false;
	}

	@Override
	public int getId() {
		// A null or empty key falls back to the object's own hash, so keyless instances get
		// per-object IDs, while any two with equal keys share one ID.
		if (TextUtils.isEmpty(imageKey)) {
			return super.hashCode();
		} else {
			return imageKey.hashCode();
		}
	}

	@Override
	public int getWidth() {
		return imageSize.getWidth();
	}

	@Override
	public int getHeight() {
		return imageSize.getHeight();
	}

	@Override
	public ImageScaleType getScaleType() {
		return scaleType;
	}

	@Override
	public View getWrappedView() {
		return null;
	}

	@Override
	public boolean setImageBitmap(Bitmap bitmap) {
		return true;
	}

	@Override
	public boolean setImageDrawable(Drawable drawable) {
		return true;
	}
}
