/*
 * Hands out the Universal Image Loader singleton and configures it on first use. The configuration
 * sets in-memory caching, ARGB_8888 decoding, exact scaling to the target size, three loader
 * threads and one cached size per image.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public abstract class ImageLoaderHolder {

  private static ImageLoader imageLoader;

  public static ImageLoader getImageLoader(Context context){

    // The field is overwritten with the library singleton on every call. The isInited check means
    // configuration happens once per process, so the context passed on later calls is ignored.
    imageLoader = ImageLoader.getInstance();

    if ( !imageLoader.isInited() ){

      DisplayImageOptions options = new DisplayImageOptions.Builder()
          .cacheInMemory(true)
          .bitmapConfig(Bitmap.Config.ARGB_8888)
          .imageScaleType(ImageScaleType.EXACTLY)
          .build();

      ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
          .defaultDisplayImageOptions(options)
          .threadPoolSize(3)
          .denyCacheImageMultipleSizesInMemory()
          .build();

      imageLoader.init(configuration);
    }

    return imageLoader;
  }

}
