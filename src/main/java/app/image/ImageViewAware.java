package app.image;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

import app.assist.ImageScaleType;
import app.log.ExceptionLogger;

/**
 * Wrapper for Android {@link ImageView}.
 */
public class ImageViewAware extends ImageAwareBase {



	/**
	 * Constructor <br />
	 *
	 * @param imageView {@link ImageView} image view
	 */
	public ImageViewAware(ImageView imageView) {
		super(imageView);
	}


	/**
	 * Reads an int field of {@link ImageView} by reflection; returns 0 if it can't be read or is out of range.
	 */
	private static int readIntField(Object instance, String fieldName) {
		// Reads ImageView's private max-size fields; returns 0 when the field is missing,
		// unreadable, or set to 0 or less.
		int val;

		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);

			val = (int) field.get(instance);
			// Integer.MAX_VALUE is treated as unset, so an unbounded maximum gives 0 rather than a
			// huge size.
			if (val <= 0 || val >= Integer.MAX_VALUE) {
				val = 0;
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);

			val = 0;
		}

		return val;
	}

	/**
	 * Scale type of the wrapped {@link ImageView}
	 */
	@Override
	public ImageScaleType getScaleType() {
		ImageView imageView = (ImageView) viewRef.get();
		if (imageView != null) {
			return ImageScaleType.fromImageView(imageView);
		} else {
			// If the view is gone, the base class's scale type is used.
			return super.getScaleType();
		}
	}


	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		((ImageView) view).setImageBitmap(bitmap);
	}

	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		((ImageView) view).setImageDrawable(drawable);

		// Start animation if the drawable is animated
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	/**
	 * {@inheritDoc} <br />
	 * Falls back to the <b>maxWidth</b> of the {@link ImageView} when the base width is not positive.
	 */
	@Override
	public int getWidth() {
		int width = super.getWidth();
		if (width <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				// Width falls back to mMaxWidth, which may itself be 0 through readIntField.
				width = readIntField(imageView, "mMaxWidth");
			}
		}
		return width;
	}

	/**
	 * {@inheritDoc} <br />
	 * Falls back to the <b>maxHeight</b> of the {@link ImageView} when the base height is not positive.
	 */
	@Override
	public int getHeight() {
		int height = super.getHeight();
		if (height <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				// Height falls back to mMaxHeight, which may itself be 0 through readIntField.
				height = readIntField(imageView, "mMaxHeight");
			}
		}
		return height;
	}

	@Override
	public ImageView getWrappedView() {
		return (ImageView) super.getWrappedView();
	}
}
