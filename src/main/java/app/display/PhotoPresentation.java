/*
 * Shows either a video surface or a still image on a cast display, switching by toggling
 * visibility of a TextureView and an ImageView from the presentation layout. The views are found
 * in onCreate, so the show methods rely on it having run. View changes go through runOnUiThread,
 * which runs at once on the main thread and otherwise posts to a main-looper handler. A bitmap
 * given to the constructor is set on the image view at creation, and back presses are passed to
 * the owner.
 */
package app.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import app.util.LogUtil;

import com.teltetix.mitenor.R;

import com.google.android.gms.cast.CastPresentation;

import java.io.InputStream;

public class PhotoPresentation extends CastPresentation {
    private static final String TAG = "i";
    private Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private ImageView imageView;
    private OnBackListener owner;
    /**
     * Initial image; when null the image view is left untouched in onCreate.
     */
    private final Bitmap bitmap;

    public interface OnBackListener {
        void onBack();
    }

    public PhotoPresentation(Context context, Display display, Bitmap savedVideoBitmap, OnBackListener owner) {
        super(context, display);
        this.bitmap = savedVideoBitmap;
        this.owner = owner;
        // With cancel disabled, super.onBackPressed leaves the presentation open, so a back press
        // only reaches the owner.
        setCancelable(false);
    }

    private void runOnUiThread(Runnable runnable) {
        if(runnable != null) {
            if(Looper.myLooper() == Looper.getMainLooper()) { // run on UI thread
                runnable.run();
            } else if(!handler.post(runnable)) {
                LogUtil.logError(TAG, "Cannot post runnable:"+runnable);
            }
        }
    }


    public TextureView getTextureView() {
        return textureView;
    }

    public void showVideo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(View.GONE);
                textureView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void showImage(InputStream is) {
        showImageView();
        // Decoding runs on the calling thread before any UI hop, and only setting the bitmap is
        // posted; the visibility switch was queued first, so off the main thread it runs before
        // the bitmap is set.
        final Bitmap image = BitmapFactory.decodeStream(is);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(image);
            }
        });
    }

    public void showImageView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(View.VISIBLE);
                textureView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(owner != null) {
            owner.onBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation);
        textureView = (TextureView) findViewById(R.id.textureView);
        imageView = (ImageView) findViewById(R.id.imageView);
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
