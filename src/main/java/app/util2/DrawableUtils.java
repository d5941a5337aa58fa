/*
 * Turns drawable resources into Bitmaps and tinted Drawables. loadBitmap decodes bitmap resources
 * directly and rasterizes vector drawables through vectorToBitmap. Any other drawable type is
 * rejected with IllegalArgumentException.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

import androidx.core.content.ContextCompat;

public abstract class DrawableUtils {

  public static Bitmap loadBitmap(Context context, int resId) {
    Drawable drawable = ContextCompat.getDrawable(context, resId);

    if (drawable instanceof BitmapDrawable) {
      // Decodes the resource again from its raw data instead of reusing the drawable already
      // loaded.
      return BitmapFactory.decodeResource(context.getResources(), resId);
    } else if (drawable instanceof VectorDrawable) {
      return vectorToBitmap((VectorDrawable) drawable);
    } else {
      throw new IllegalArgumentException("unsupported drawable type");
    }
  }

  public static Bitmap vectorToBitmap(VectorDrawable drawable) {
    // Draws at the vector's intrinsic size in ARGB_8888. createBitmap throws if either intrinsic
    // dimension is zero or negative.
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  public static Drawable tintDrawable(Context context, int drawableId, int colorId) {
    Drawable drawable = ContextCompat.getDrawable(context, drawableId);
    // MULTIPLY scales each colour channel by the tint and keeps transparent pixels transparent.
    // colorId is a color resource id resolved through Resources.
    drawable.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
    return drawable;
  }
}
