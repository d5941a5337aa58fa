package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.assist.ImageScaleType;

/**
 * Wrapper for Android {@link View Views}.
 */
public interface ViewAware {

    /**
     * NonViewAware returns false here, since it has no view to lose.
     */
    boolean isCollected();

	/**
	 * Returns wrapped Android {@link View}, or <b>null</b> if there is none.
	 */
	View getWrappedView();

	/**
	 * Returns {@link ImageScaleType scale type} which should be used for image scaling
	 */
	ImageScaleType getScaleType();

	/**
	 * Returns width which is used as maximum image size.
	 */
	int getWidth();

	/**
	 * Returns height which is used as maximum image size.
	 */
	int getHeight();

	/**
	 * Returns ID of view.
	 */
	int getId();

	/**
	 * Sets image drawable into view.<br />
	 * @return <b>true</b> - if image drawable is set; <b>false</b> - otherwise
	 */
	boolean setImageDrawable(Drawable drawable);

	/** 
	 * Sets image bitmap into view.<br />
	 * @return <b>true</b> - if image bitmap is set; <b>false</b> - otherwise
	 */
	boolean setImageBitmap(Bitmap bitmap);
}
