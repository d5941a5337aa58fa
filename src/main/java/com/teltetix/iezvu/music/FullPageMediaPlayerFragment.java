/*
 * Full-screen version of the player panel. It supplies its own layout and play/pause icons,
 * ignores root clicks, and adds a seek bar, elapsed and remaining time labels, an album image and
 * a blurred background. Player callbacks store the duration and position, then post updateProgress
 * to the main looper so views change only on that thread. While the user drags the seek bar, the
 * shared userSeeking flag makes position callbacks get dropped so the thumb stays put. On release,
 * a new thread sends the chosen position to the service.
 */
package com.teltetix.iezvu.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.mitenor.R;
import com.teltetix.media.item.MediaItem;

import analytics.GaTracker;
import app.util.AppExitHelper;

public class FullPageMediaPlayerFragment extends MediaPlayerPanelFragment {
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageView albumImage;
    private ImageView blurBackground;
    private SeekBar seekBar;

    /**
     * A value of -1 means the duration is not known yet. updateProgress disables the bar and hides
     * the remaining-time label while the value is not positive.
     */
    private long durationMs = -1;
    private long positionMs = -1;
    /**
     * Set only between the start and end of a seek-bar drag. It is read inside the posted runnable
     * of mediaPlayerTimeDidChange, so position updates that arrive mid-drag are dropped.
     */
    boolean userSeeking = false;
    /**
     * These are passed to AppExitHelper.formatDuration: the short format for values under one hour
     * and the long format otherwise.
     */
    private String durationShortFormat, durationLongFormat;

    @Override
    protected int getLayout() {
        return R.layout.fullpage_mediaplayer;
    }

    @Override
    protected int getPlayIcon() {
        return R.drawable.ic_media_player_play;
    }

    @Override
    protected int getPauseIcon() {
        return R.drawable.ic_media_player_pause;
    }

    @Override
    protected void onRootClick(View view) {
        // Do not respond to click.
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int errorCode, String errorMessage) {
        super.mediaPlayerDidFailed(mediaPlayerApi, errorCode, errorMessage);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, final long durationMillis) {
        // Stored before posting, so the posted refresh uses the new bar maximum. It redraws the
        // last known position, which is still -1 if no time callback has come yet.
        durationMs = durationMillis;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(positionMs);
            }
        });

    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, final long millis) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the display is held back during a drag; the dropped position is not kept,
                // so the next callback after release moves the bar again.
                if (!userSeeking) {
                    positionMs = millis;
                    updateProgress(positionMs);
                }
            }
        });
    }

    @Override
    protected void onPlayerConnected(ComponentName name, IBinder service) {
        super.onPlayerConnected(name, service);
        // The emptiness check keeps get from throwing. The element at the index returned by
        // getVolume is taken as the current item, as updateTitle also does.
        if (playService.getPlayList().size() != 0) {
            updateAlbumArt((MediaItem) playService.getPlayList().get(playService.getVolume()));
        }
        // A non-positive service duration is not copied, so durationMs keeps -1 and the bar stays
        // disabled.
        if (playService.getDuration() > 0) {
            durationMs = playService.getDuration();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each format is loaded once and kept across later attaches.
        if (durationShortFormat == null) durationShortFormat = getString(R.string.durationformatshort);
        if (durationLongFormat == null) durationLongFormat = getString(R.string.durationformatlong);
    }

    @Override
    public void onItemSelected(MediaItem info, int position) {
        super.onItemSelected(info, position);
        updateAlbumArt(info);
    }



    private void updateAlbumArt(MediaItem info) {
        // Returns early when the fragment has no activity.
        if (getActivity() == null) return;
        albumImage.setImageResource(R.drawable.ic_music_album);
        albumImage.setScaleType(ImageView.ScaleType.CENTER);
        // Passing null clears the blurred background instead of blurring.
        setBlurBackground(null);
    }

    /**
     * Shrinks the bitmap to 40% and then blurs it with a RenderScript intrinsic at radius 7.5. For
     * example, a 1000x500 bitmap becomes a 400x200 blurred result. Blurring the smaller copy means
     * less work per pixel.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        float scale = 0.4f;
        float radius = 7.5f;
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        // A copy the same size as the scaled input, whose pixels are overwritten by copyTo below.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        return outputBitmap;
    }

    private void setBlurBackground(Bitmap bitmap) {
        if (bitmap == null) {
            blurBackground.setImageBitmap(null);
            return;
        }
        Bitmap bitmapBlurred = blurBitmap(getActivity(), bitmap);
        blurBackground.setImageBitmap(bitmapBlurred);
        // FIT_XY stretches the reduced blurred bitmap back over the whole view.
        blurBackground.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * progress keeps the last value the user chose; SeekTask reads it on its own thread.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Calls caused by setProgress inside updateProgress come in with fromUser false and
            // are skipped, so the listener does not feed back into itself.
            if (fromUser) {
            	this.progress = progress;
                updateProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userSeeking = false;


            // Seek-to command executed in a background thread.
			new Thread(new SeekTask()).start();
        }

        /**
         * Sends the value as milliseconds, since the bar's maximum is set from durationMs.
         */
        class SeekTask implements Runnable {
			@Override
			public void run() {
	            playService.seekTo(progress);
	            GaTracker.sendEvent("music", "seek", "progress: " + progress);
			}
        }
	}

    /**
     * Both the bar maximum and its progress are milliseconds cast to int. For example, a duration
     * of 245000 and a position of 65000 give a remaining diff of 180000, which is under an hour,
     * so it is shown with "-" and the short format.
     */
    final void updateProgress(long milliseconds) {
        if (seekBar != null) {
            seekBar.setMax((int) durationMs);
            seekBar.setProgress((int) milliseconds);

            if (durationMs > 0) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
            }
        }
        if (currentTimeView != null) {
            // The cut-over at one hour is compared against milliseconds, so any value of an hour
            // or more uses the long format.
            final String durationFormat = (milliseconds < 60 * 60 * 1000) ? durationShortFormat : durationLongFormat;
            String text = AppExitHelper.formatDuration(durationFormat, milliseconds);
            currentTimeView.setText(text);
        }
        if (totalTimeView != null) {
        	final long diff = durationMs - milliseconds;
        	final String durationFormat = (diff < 60 * 60 * 1000) ? durationShortFormat : durationLongFormat;
            String text = "-" + AppExitHelper.formatDuration(durationFormat, diff);
            totalTimeView.setText(text);
            // The remaining-time label is hidden, not removed, while the duration is unknown, so
            // the layout does not shift.
            if (durationMs > 0)
            	totalTimeView.setVisibility(View.VISIBLE);
            else
            	totalTimeView.setVisibility(View.INVISIBLE);
        }
    }

	@Override
    protected View initViews(View contentView) {
		// Called at the end of onCreateView, after the base class has set up the title, buttons
		// and root click.
		seekBar = (SeekBar)contentView.findViewById(R.id.seekBar);

        totalTimeView = (TextView)contentView.findViewById(R.id.total_time);
        currentTimeView = (TextView)contentView.findViewById(R.id.current_time);
        albumImage = (ImageView)contentView.findViewById(R.id.media_image);
        blurBackground = (ImageView)contentView.findViewById(R.id.media_blur_bg);

        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		return contentView;
	}
}
