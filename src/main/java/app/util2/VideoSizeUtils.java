/*
 * Computes encoding sizes that fit a target and have sides rounded up to multiples of 16.
 * computeScreenSize uses the phone's display size, turned to match the requested orientation.
 * computeDeviceSize uses a receiver's resolution from DeviceManager. Both pass the result through
 * fitSizeAligned16.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

import com.teltetix.androidkit.mitenor.DeviceInfo;

import device.DeviceManager;
import app.util.DeviceUtils;

import org.jcodec.common.model.Size;

public abstract class VideoSizeUtils {

  public static Size computeScreenSize(Context context, int width, int height, int orientation) {

    Point size = new Point();
    DeviceUtils.getDisplaySize(context, size);

    // The display's short and long sides become the width and height according to orientation, so
    // landscape uses the long side as the width.
    int miniSide = Math.min(size.x, size.y);
    int maxSide = Math.max(size.x, size.y);
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return fitSizeAligned16(width, height, maxSide, miniSide, 0);
    } else {
      return fitSizeAligned16(width, height, miniSide, maxSide, 0);
    }

  }

  public static Size fitSizeAligned16(int width, int height, int maxWidth, int maxHeight, int type_flag) {

    //fit to device resolution
    int[] outSize = new int[]{width, height};

    //keep the original resolution if it is smaller than the screen resolution
    if (maxWidth <= width && maxHeight <= height) {

      // Reached when the source is at least as large as the bounds on both sides, and the output
      // becomes exactly the bounds.
      outSize[0] = maxWidth;
      outSize[1] = maxHeight;
    } else {

      // The bounds are scaled by the smaller of width/maxWidth and height/maxHeight. For example,
      // source 1000x1000 with bounds 1920x1080 gives ratios 0.521 and 0.926, so the output is
      // 1000x562 before alignment.
      float ratio = (float) ((float) width / (float) maxWidth);
      float ratio2 = (float) ((float) height / (float) maxHeight);

      if (ratio > ratio2) ratio = ratio2;

      outSize[0] = (int) (maxWidth * ratio);
      outSize[1] = (int) (maxHeight * ratio);
    }

    {
      //round both sides up to a multiple of 16
      int align = 16;

      // Each side is rounded up by adding the gap to the next multiple, so 1000 becomes 1008 and
      // 562 becomes 576. The rounding can push a side past the bounds.
      outSize[0] = outSize[0] + ((outSize[0] % align == 0) ? 0 : (align - (outSize[0] % align)));
      outSize[1] = outSize[1] + ((outSize[1] % align == 0) ? 0 : (align - (outSize[1] % align)));
    }

    Size sizeObj = new Size(outSize[0], outSize[1]);

    return sizeObj;
  }

  public static Size computeDeviceSize(DeviceInfo device, int maxWidth, int maxHeight, int type_flag) {

    // The returned array is read as width first, then height.
    int[] size = DeviceManager.getInstance().getDeviceResolution(device);

    return fitSizeAligned16(size[0], size[1], maxWidth, maxHeight, type_flag);
  }
}
