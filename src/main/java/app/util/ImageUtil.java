/*
 * Loads images from content URIs at reduced size and saves bitmaps as JPEG files in the public
 * Pictures directory. Each saved file is then registered with MediaStore so it appears in the
 * gallery. File names come from one lazily created static FileNamer. It formats the save time with
 * a pattern read from string resources and appends a counter when saves repeat within one second.
 * The namer holds no lock.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.R;

public abstract class ImageUtil {
	private static class FileNamer {
		private SimpleDateFormat dateFormat;
		private long lastTimeMillis;
		private int sameSecondCount;
		
		public FileNamer(String pattern) {
			dateFormat = new SimpleDateFormat(pattern, Locale.US);
		}
		
		/**
		 * Compares the whole seconds of the new time and the stored time; within the same second
		 * the counter rises and is appended. For example, saves at 12.100 s, 12.600 s and 12.900 s
		 * are named name, name_1 and name_2. lastTimeMillis changes only when the second changes,
		 * so it keeps the first save of that second.
		 */
		public String nextName(long timeMillis) {
			Date date = new Date(timeMillis);
			String name = dateFormat.format(date);
			if (timeMillis/1000 == lastTimeMillis/1000) {
				++sameSecondCount;
				name = name+"_"+sameSecondCount;
			} else {
				lastTimeMillis = timeMillis;
				sameSecondCount = 0;
			}
			return name;
		}
	}
	
	private static FileNamer fileNamer;

	/**
	 * Created on first use because reading the pattern resource needs a Context; contexts passed
	 * on later calls are ignored.
	 */
	private static FileNamer getFileNamer(Context context) {
		if (fileNamer == null) {
			fileNamer = new FileNamer(context.getString(R.string.file_name_format));
		}
		return fileNamer;
	}
	
	/**
	 * An inSampleSize of 2 decodes at half width and half height, a quarter of the pixels, so a
	 * 4000x3000 image becomes 2000x1500. Returns null when the URI can't be opened or decoding
	 * fails, and the descriptor is closed only if it was opened.
	 */
	public static Bitmap loadBitmap(Uri uri, Context context)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		AssetFileDescriptor fileDescriptor = null;
		try{
		    fileDescriptor =
		    context.getContentResolver().openAssetFileDescriptor(uri , "r");
		}catch(FileNotFoundException e){
		    e.printStackTrace();
		}finally{
		    if( fileDescriptor != null ) {
		        try {
		            bitmap = BitmapFactory.decodeFileDescriptor(
		                fileDescriptor.getFileDescriptor(), null, options);
		            fileDescriptor.close();
		        }catch(IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
		return bitmap;
	}
	
	/**
	 * Throws FileNotFoundException when the output file can't be created. The JPEG is written at
	 * quality 100 and closed before the MediaStore row is built, because SIZE is read from the
	 * finished file.
	 */
	public static final void saveImageToGallery(Context context, Bitmap bmp) throws FileNotFoundException {
		File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		long currentTimeMillis = new Date().getTime();
		if (!picDir.exists()) {
			picDir.mkdir();
		}
		String appDir = getFileNamer(context).nextName(currentTimeMillis)+".jpg";
		File file = new File(picDir, appDir);
		FileOutputStream fOut = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		// DATE_ADDED and DATE_MODIFIED are in seconds and DATE_TAKEN is in milliseconds, hence the
		// divisions by 1000.
		values.put(Media.DATE_ADDED, Long.valueOf(currentTimeMillis / 1000));
		values.put(Media.DATE_TAKEN, Long.valueOf(currentTimeMillis));
		values.put(Media.DATE_MODIFIED, Long.valueOf(currentTimeMillis / 1000));
		values.put(Media.MIME_TYPE, "image/jpeg");
		String fileDirPath = picDir.toString().toLowerCase(Locale.US);
		String bucketName = picDir.getName().toLowerCase(Locale.US);
		// BUCKET_ID is the hash of the lowercased directory path, so every save to this directory
		// lands in one bucket.
		values.put(Media.BUCKET_ID, Integer.valueOf(fileDirPath.hashCode()));
		values.put(Media.BUCKET_DISPLAY_NAME, bucketName);
		values.put(Media.SIZE, file.length());
		values.put(Media.DATA, file.getAbsolutePath());
		context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
	}

}
