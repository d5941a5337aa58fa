/*
 * Plays a local video file or an HTTP URL on a remote projector and shows its progress and
 * controls in this fragment. It gets a session from AccessManager using the server version,
 * address and port in the arguments, and uses that session as the player when it is a
 * MediaStreamingProjector. playMedia stops any current playback, resets progress, builds an HTTP
 * or file source, listens to that source and hands it to the player. Most source callbacks are
 * posted to the main looper through a handler before they update state or views. setMediaSource
 * only records a pending URL, which onStart then plays; onStop stops playback, and onDestroy stops
 * it, detaches the listeners and releases the session. Progress is saved and restored across
 * instance state, and a totalDuration of -1 means the duration is not yet known.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltetix.ezdisplay.R;
import com.teltetix.projector.AccessManager;
import com.teltetix.projector.AccessRequest;
import com.teltetix.projector.FileStreamingSource;
import com.teltetix.projector.HttpStreamingSource;
import com.teltetix.projector.MediaStreamingListener;
import com.teltetix.projector.MediaStreamingProjector;
import com.teltetix.projector.PlayerState;
import com.teltetix.projector.ProjectorListener;
import com.teltetix.projector.ProjectorStatusListener;
import com.teltetix.projector.StreamingSource;

import app.util.AppExitHelper;
import app.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStreamingFragment extends Fragment implements
		MediaStreamingListener, ProjectorListener,
		ProjectorStatusListener {

	/**
	 * Set to -1 on every reset; updateProgress uses it as the seek bar maximum and hides the
	 * remaining time unless it is positive.
	 */
	protected int totalDuration;
	protected int currentTime;
	protected boolean started;
	/**
	 * The session cast to a player, or null when the session is not a MediaStreamingProjector. In
	 * that case playMedia returns without playing anything.
	 */
	MediaStreamingProjector player;
	private AccessRequest session;
	StreamingSource mediaSource;
	ImageButton playPauseButton;
	private SeekBar seekBar;
	private TextView elapsedText;
	private TextView remainingText;
	String mediaUrl;
	private View playerControls;
	private View bufferingIndicator;
	private TextView mediaNameText;
	private String userAgent;
	private String shortDurationFormat;
	private String longDurationFormat;
	/**
	 * Stays -1 when the URL comes from setMediaUrl. It is only passed on to HttpStreamingSource.
	 */
	private long contentLength = -1;
	/**
	 * Set by setMediaSource and cleared by the first onStart that plays the pending URL, so the
	 * same URL is not replayed on every start.
	 */
	private boolean resumeOnStart = false;
	/**
	 * Bound to the main looper, so the posted runnables run on the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Runs at most once while a session is held. It needs arguments holding all three server keys.
	 * The casts pick the addListener overload, so the fragment is registered once as a status
	 * listener and once as a projector listener.
	 */
	private void initSession() {
		if (session != null) {
			return;
		}
		Bundle args = getArguments();
		session = AccessManager.obtain(
				args.getString("com.teltetix.remote.MediaStreamingFragment.server_version"),
				args.getString("com.teltetix.remote.MediaStreamingFragment.server_address"),
				args.getInt("com.teltetix.remote.MediaStreamingFragment.server_port_number"));
		session.addListener((ProjectorStatusListener)this);
		session.addListener((ProjectorListener)this);
		if (session instanceof MediaStreamingProjector) {
			player = (MediaStreamingProjector) session;
		}
	}

	/**
	 * Codes without a case get the generic streaming-failed message. For example, code 1, which
	 * playMedia sends for an unsupported extension, falls through to that default. The dialog's
	 * positive button is wired to DialogDismissCallback for this fragment.
	 */
	void showError(int e) {
		int messageResId = R.string.message_media_streaming_falied;
		switch (e) {
		case 5:
			messageResId = R.string.message_unsupported_corrupted_file;
			break;
		case 7:
			messageResId = R.string.message_streaming_invalid_url;
			break;
		case 2:
			messageResId = R.string.message_streaming_initialization_failed;
			break;
		case 3:
			messageResId =  R.string.message_streaming_occupied_by_other_user;
			break;
		case 4:
			messageResId =  R.string.message_streaming_occupied_by_other_streaming;
			break;
		case 6:
			messageResId =  R.string.message_streaming_aborted;
			break;
		}
		NonCancelableDialogFragment frag = NonCancelableDialogFragment
				.newInstanceWithResTitle(R.string.title_media_streaming, getString(messageResId),
						android.R.drawable.ic_dialog_alert);
		frag.show(getFragmentManager(), "NonCancelableDialogFragment");
		frag.setPositiveListener(new DialogDismissCallback(this));
	}

	/**
	 * When supportVersion30 is false, a URL that is supported but also requires version 30 returns
	 * false.
	 */
	public static boolean isPlayable(String url, boolean supportVersion30) {
		return supportVersion30 ? FileStreamingSource.isSupported(url) : 
				FileStreamingSource.isSupported(url) && !FileStreamingSource.requiresVersion30(url);
	}
	
	/**
	 * Sends the image from the "starting_image_res_id" argument to the projector, or the default
	 * raw resource when that argument is absent. Load and send failures are only printed, so the
	 * fragment continues without the image.
	 */
	final void showStartingImage() {
		if (session != null) {
			try {
				session.showImage(getResources().openRawResource(getArguments().getInt("starting_image_res_id", R.raw.start_streaming_media)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Example: with totalDuration 4000 and progress 1000, the elapsed text uses the short format
	 * because 1000 < 3600, and the remaining text shows "-" plus 3000, also in the short format.
	 * With totalDuration -1 the seek bar is disabled and the remaining text is hidden.
	 */
	void updateProgress(int progress) {
		String format;
		if (seekBar != null) {
			seekBar.setMax(totalDuration);
			seekBar.setProgress(progress);
			if (totalDuration > 0) {
				seekBar.setEnabled(true);
			} else {
				seekBar.setEnabled(false);
			}
		}
		if (elapsedText != null) {
			format = (progress < 3600) ? shortDurationFormat : longDurationFormat;
			elapsedText.setText(AppExitHelper.formatDuration(format, progress));
		}
		if (remainingText != null) {
			format = (totalDuration - progress < 3600) ? shortDurationFormat : longDurationFormat;
			remainingText.setText("-" + AppExitHelper.formatDuration(format, totalDuration - progress));
			if (totalDuration > 0) {
				remainingText.setVisibility(View.VISIBLE);
			} else {
				remainingText.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Replays the last accepted URL. onSessionReady calls it when the session becomes ready.
	 */
	final void reloadMedia() {
		if (mediaUrl != null) {
			playMedia(mediaUrl);
		}
	}

	/**
	 * Calls initSession first so that player exists, then stops any playback that is not already
	 * stopped before replacing the source.
	 */
	private void playMedia(String mediaUrl) {
		if (mediaUrl == null) {
			return;
		}
		initSession();
		MediaStreamingProjector s = player;
		if (s == null) {
			return;
		}

		try {
			if (player.getState() != PlayerState.STOPPED) {
				player.stop();
			}
			// Reset player status			
			currentTime = 0;
			totalDuration = -1;
			updateProgress(currentTime);
			// The old source's listener is cleared before it is dropped, so the replaced source
			// has no listener pointing back at this fragment.
			if (mediaSource != null) {
				mediaSource.setListener(null);
				mediaSource = null;
			}
			// Any URL starting with "http", which includes "https", is streamed over HTTP. Any
			// other string is treated as a file path.
			if (mediaUrl.startsWith("http")) {
				// Falls back to a fixed browser user agent when none was set
				mediaSource = new HttpStreamingSource(mediaUrl, userAgent != null ? userAgent : "Mozilla/5.0 (Linux; U; Android 4.1.1; zh-tw; A210 Build/JRO03H) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30", contentLength);
			} else {
				if (FileStreamingSource.isSupported(AppExitHelper.getExtension(mediaUrl))) {
					mediaSource = new FileStreamingSource(new File(mediaUrl));
				} else {
					// mediaSource stays null here, so nothing plays and the previous mediaUrl is
					// kept.
					showError(1);
				}
			}
			if (mediaSource != null) {
				// mediaUrl is only overwritten once a source was built, which keeps reloadMedia
				// pointed at a playable URL.
				this.mediaUrl = mediaUrl;
				mediaSource.setListener(this);
				player.play(mediaSource);
				if (playPauseButton != null) {					
					playPauseButton.setEnabled(true);
				}
				if (seekBar != null) {					
					seekBar.setEnabled(true);
				}
			}
		} catch (FileNotFoundException e) {
			// The exception is printed and otherwise ignored.
			e.printStackTrace();
		}
	}

	final void stopPlayback() {
		if (player != null) {
			player.stop();
		}
	}

	final void showBufferingIndicator() {
		if (playerControls != null) {
			playerControls.setVisibility(View.INVISIBLE);
		}
		if (bufferingIndicator != null) {
			bufferingIndicator.setVisibility(View.VISIBLE);
		}
	}

	final void hideBufferingIndicator() {
		if (playerControls != null) {
			playerControls.setVisibility(View.VISIBLE);
		}
		if (bufferingIndicator != null) {
			bufferingIndicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * True while the duration is unknown. Every reset in this class sets totalDuration to -1.
	 */
	final boolean hasNoDuration() {
		return totalDuration == -1;
	}

	@Override
	public void onSessionStopped(AccessRequest session) {
		stopPlayback();
	}

	@Override
	public void onSessionReady(AccessRequest session, int clientId,
			int messageId) {
		reloadMedia();
	}

	/**
	 * Only the projector listener is removed; the status listener stays registered. The error
	 * dialog is then shown from the main looper.
	 */
	@Override
	public void onSessionError(AccessRequest session, Exception e) {
		session.removeListener((ProjectorListener)this);
		mainHandler.post(new ErrorRunnable(this, e));
	}

	@Override
	public void onSourceOpened(StreamingSource source) {
		mainHandler.post(new SourceOpenedRunnable(this));
	}

	/**
	 * Unlike the other source callbacks, this one is not posted to the handler. Clearing mediaUrl
	 * stops reloadMedia from retrying the failed URL, and the reason code picks the error message.
	 */
	@Override
	public void onSourceFailed(StreamingSource source, int reason) {
		LogUtil.logError("MediaStreamingFragment", "medisStreamingFail:"+reason);
		stopPlayback();
		mediaUrl = null;
		currentTime = 0;
		totalDuration = -1;
		showError(reason);
	}
	
	public void setMediaUrl(String mediaUrl) {
		setMediaSource(mediaUrl, -1);
	}

	/**
	 * Only records the URL; playback starts at the next onStart because resumeOnStart is set. If
	 * the fragment has already started, nothing plays until it starts again.
	 */
	public void setMediaSource(String mediaUrl, long contentLength) {
		this.mediaUrl = mediaUrl;
		this.contentLength = contentLength;
		// Reset progress
		this.currentTime = 0;
		this.totalDuration = -1;		
		resumeOnStart = true;
	}

	/**
	 * Stops receiving projector callbacks once the session is attached, while status callbacks
	 * keep arriving.
	 */
	@Override
	public void onSessionAttached(AccessRequest session) {
		session.removeListener((ProjectorListener)this);
	}

	@Override
	public void onSessionProgress(AccessRequest session, int progress, int total) {
		// Do nothing.
	}

	@Override
	public void onSourceReady(StreamingSource source) {
		mainHandler.post(new SourceReadyRunnable(this));
	}

	@Override
	public void onSourceProgress(StreamingSource source, int currentTime) {
		mainHandler.post(new SourceProgressRunnable(this, currentTime));
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public void onSourceSeek(StreamingSource source, int currentTime) {
		mainHandler.post(new SourceSeekRunnable(this, currentTime));
	}

	/**
	 * The request code matches the one used in onOptionsItemSelected. The chosen content URI is
	 * turned into a path and played immediately.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 430:
			if (resultCode == Activity.RESULT_OK) {
				playMedia(AppExitHelper.getPathFromUri(getActivity(), data.getData()));
			}
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The formats are read from resources once and kept for later updateProgress calls.
		if (shortDurationFormat == null) {
			shortDurationFormat = getString(R.string.durationformatshort);
		}
		if (longDurationFormat == null) {
			longDurationFormat = getString(R.string.durationformatlong);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.logDebug("MediaStreamingFragment", "onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The session is obtained here so that the player exists before the saved state is
		// restored and before the view is built.
		initSession();
		currentTime = 0;
		totalDuration = -1;
		// Restores the values written by onSaveInstanceState, overriding the reset just above.
		if (savedInstanceState != null) {
			this.totalDuration = savedInstanceState.getInt("total_duration");
			this.currentTime = savedInstanceState.getInt("current_time");
			this.mediaUrl = savedInstanceState.getString("media_url");
			if (currentTime != 0) player.seekTo(currentTime);			
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);		
		// The open-file menu is shown unless the arguments set "show_open_file_menu_item" to
		// false.
		if (getArguments().getBoolean("show_open_file_menu_item",true)) {
			inflater.inflate(R.menu.media_streaming, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logDebug("MediaStreamingFragment", "onCreateView");
		View view = inflater.inflate(R.layout.media_streaming_fragment, container, false);
		playerControls = view.findViewById(R.id.player_controls);
		bufferingIndicator = view.findViewById(R.id.buffering_indicator);
		mediaNameText = (TextView) view.findViewById(R.id.textView_media_name);
		elapsedText = (TextView) view.findViewById(R.id.textView_elapse);
		remainingText = (TextView) view.findViewById(R.id.textView_remaining);
		playPauseButton = (ImageButton) view.findViewById(R.id.button_play_pause);
		playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
		view.findViewById(R.id.button_volume_down).setOnClickListener(
				new VolumeDownClickListener(this));
		view.findViewById(R.id.button_volume_up).setOnClickListener(
				new VolumeUpClickListener(this));
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
		
		// When the view is rebuilt while a source exists, the button icon is restored from the
		// player state. While playing, the controls are hidden behind the buffering indicator.
		if (mediaSource != null) {
			playPauseButton.setEnabled(true);
			seekBar.setEnabled(true);
			if (player.getState() == PlayerState.PLAYING) {
				showBufferingIndicator();
				playPauseButton.setImageResource(R.drawable.ic_video_pause);
			} else {
				playPauseButton.setImageResource(R.drawable.ic_video_play);
			}
		} else {
			playPauseButton.setEnabled(false);
			seekBar.setEnabled(false);
		}		
		updateProgress(currentTime);
		return view;
	}

	@Override
	public void onDestroy() {
		LogUtil.logDebug("MediaStreamingFragment", "onDestroy");
		super.onDestroy();
		// Stops the player before the session is released, then detaches both listener types so
		// the released session no longer calls back.
		if (player != null) {
			player.stop();
			player = null;
		}
		if (session != null) {			
			session.removeListener((ProjectorListener)this);
			session.removeListener((ProjectorStatusListener)this);
			AccessManager.release(session);
			session = null;
		}
		mediaUrl = null;
		mediaSource = null;
	}

	@Override
	public void onDestroyView() {
		LogUtil.logDebug("MediaStreamingFragment", "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.choose_file) {
			// Starts a video picker; the result comes back in onActivityResult. If no picker
			// exists, a dialog shows the exception message, and the item still counts as handled.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			try {
				startActivityForResult(intent, 430);
			} catch (ActivityNotFoundException e) {
				NonCancelableDialogFragment
						.newInstance(null, e.getLocalizedMessage(),
								android.R.drawable.ic_dialog_alert).show(
								getFragmentManager(),
								"NonCancelableDialogFragment");
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public void onPause() {
		LogUtil.logDebug("MediaStreamingFragment", "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		LogUtil.logDebug("MediaStreamingFragment", "onResume");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtil.logDebug("MediaStreamingFragment", "onSaveInstanceState:" + outState);
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads back.
		if (outState != null) {
			outState.putInt("total_duration", totalDuration);
			outState.putInt("current_time", currentTime);
			outState.putString("media_url", mediaUrl);
		}
	}

	@Override
	public void onStart() {
		LogUtil.logDebug("MediaStreamingFragment", "onStart");
		super.onStart();
		// The starting image is shown on the projector on every start, before any pending media is
		// played.
		showStartingImage();
		if (mediaUrl != null && resumeOnStart) {
			resumeOnStart = false;
			playMedia(mediaUrl);
			if (currentTime != 0 && player != null) {
				player.seekTo(currentTime);
			}
		}
	}

	@Override
	public void onStop() {
		LogUtil.logDebug("MediaStreamingFragment", "onStop");
		super.onStop();
		// Remote playback is stopped whenever the fragment stops, and the projector goes back to
		// the starting image.
		stopPlayback();
		showStartingImage();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtil.logDebug("MediaStreamingFragment", "onViewCreated:"
				+ savedInstanceState);
		super.onViewCreated(view, savedInstanceState);
	}
}
