/*
 * Streams the microphone to a connected device and offers volume control of its media player.
 * onCreateView reads the DeviceInfo from the arguments, connects an AudioApi and a MediaPlayerApi
 * for it, and creates an AudioRecorder. The pause button toggles capture, and the volume buttons
 * drive the media player. onStop releases the recorder and disconnects both APIs; onStart rebuilds
 * them and resumes capture if the recording flag is still set. Capture runs on its own thread,
 * which reads 44.1 kHz stereo 16-bit PCM and pushes each buffer through the current audioApi.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import app.util2.StreamingHelper;

import com.teltetix.androidkit.mitenor.AudioApi;
import com.teltetix.androidkit.mitenor.AudioApiBuilder;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.MiteNorSdk;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApiBuilder;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AirMicFragment extends Fragment implements View.OnClickListener {
	private ImageButton volumeUpButton = null;
	private ImageButton volumeDownButton = null;
	private ImageButton pauseButton = null;
	/**
	 * Kept across onStop/onStart so a stopped fragment can resume capture when it starts again.
	 */
	private boolean recording = false;
	private AudioApi audioApi = null;
	private DeviceInfo deviceInfo = null;
	private MediaPlayerApi mediaPlayerApi = null;
	private AudioRecorder recorder = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pauserecord:
			// The flag flips even when the recorder ignores the call, as it does for a demo
			// device.
			recording = !recording;
			if (recording) {
				recorder.startRecording();
				this.pauseButton.setImageResource(R.drawable.music_pause_selector);
			} else {
				recorder.stopRecording();
				this.pauseButton.setImageResource(R.drawable.music_play_selector);
			}
			break;
		case R.id.volumeup:
			if (mediaPlayerApi != null) {
				mediaPlayerApi.increaseVolume();
			}
			break;
		case R.id.volumedown:
			if (mediaPlayerApi != null) {
				mediaPlayerApi.decreaseVolume();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.airmic, container, false);
		view.setBackgroundResource(R.drawable.mitenor2bg);
		bindViews(view);
		deviceInfo = getDeviceInfo();
		connectApis(deviceInfo);
		recorder = new AudioRecorder();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// On the first onStart the APIs already exist from onCreateView, so this reconnects only
		// after onStop has cleared them. With a null deviceInfo, both stay null.
		if (audioApi == null && mediaPlayerApi == null) {
			connectApis(deviceInfo);
		}
		// The recorder is non-null on the first onStart, so capture is restarted only after onStop
		// has released it.
		if (recorder == null) {
			recorder = new AudioRecorder();
			if (recording) {
				recorder.startRecording();
			}
		}
		requestAudioPermission();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (recorder != null) {
			// release stops recording first, which ends the background read loop.
			recorder.release();
			recorder = null;
		}
		disconnectApis();
	}

	private void disconnectApis() {
		if (audioApi != null) {
			audioApi.disconnect();
			audioApi = null;
		}
		if (mediaPlayerApi != null) {
			mediaPlayerApi.disconnect();
			mediaPlayerApi = null;
		}
	}

	private void connectApis(DeviceInfo connectedDevice) {
		// With no device, neither API is built and the volume buttons do nothing.
		if (connectedDevice != null) {
			audioApi = new AudioApiBuilder(MiteNorSdk.getSharedSdk(), connectedDevice).build();
			if (audioApi != null) {
				audioApi.connect();
			}
			// All of the player state callbacks are empty, so player events have no effect on this
			// screen.
			mediaPlayerApi = new MediaPlayerApiBuilder(
					MiteNorSdk.getSharedSdk(), connectedDevice).setMediaPlayerStateListener(new MediaPlayerApi.MediaPlayerStateListener() {

				@Override
				public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {

				}

				@Override
				public void mediaPlayerDidStart(MediaPlayerApi api) {

				}

				@Override
				public void mediaPlayerDidFailed(MediaPlayerApi api, int error,
												 String message) {

				}

				@Override
				public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {

				}

				@Override
				public void mediaPlayerTimeDidChange(MediaPlayerApi api, long interval) {

				}
			}).build();
			if (mediaPlayerApi != null) {
				mediaPlayerApi.connect();
			}
		}
	}

	private void bindViews(View v) {
		this.pauseButton = (ImageButton) v.findViewById(R.id.pauserecord);
		this.pauseButton.setBackground(null);
		this.pauseButton.setOnClickListener(this);
		this.volumeUpButton = (ImageButton) v.findViewById(R.id.volumeup);
		this.volumeUpButton.setBackground(null);
		this.volumeUpButton.setOnClickListener(this);
		this.volumeDownButton = (ImageButton) v.findViewById(R.id.volumedown);
		this.volumeDownButton.setBackground(null);
		this.volumeDownButton.setOnClickListener(this);
	}

	protected DeviceInfo getDeviceInfo(){
		// Returns null when the arguments lack the key, which leaves both APIs unconnected.
		DeviceInfo deviceInfo = getArguments().getParcelable(AIRMIC_FRAGMENT_DEVICE_INFO_KEY);
		return deviceInfo;
	}

	public void requestAudioPermission() {
		// Only delegates to StreamingHelper.startStandbyImage with the host activity.
		StreamingHelper.startStandbyImage(getActivity());
	}

	class AudioRecorder {
		/**
		 * Declared before audioRecord, because field initializers run in order and the AudioRecord
		 * constructor needs this value. The same size is used for the record buffer and for every
		 * read.
		 */
		private final int	minBufferSize	= AudioRecord.getMinBufferSize(
													44100,
										            AudioFormat.CHANNEL_IN_STEREO,
										            AudioFormat.ENCODING_PCM_16BIT);

		private final AudioRecord audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.MIC,
	            44100,
	            AudioFormat.CHANNEL_IN_STEREO,
	            AudioFormat.ENCODING_PCM_16BIT,
	            minBufferSize);
		
		public void release() {
			stopRecording();
			// release is skipped if the AudioRecord failed to initialize.
			if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
				audioRecord.release();
				Log.d("AirMicFragment", "Release recorder");
			}
		}

		public void startRecording() {
			// Demo devices never touch the microphone.
			if (deviceInfo instanceof DemoDeviceInfo) {
				return;
			}
			// Starting only from the stopped state keeps a second read thread from being spawned
			// while one is running.
			if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()
					&& AudioRecord.RECORDSTATE_STOPPED == audioRecord.getRecordingState()) {
				audioRecord.startRecording();
				Log.d("AirMicFragment", "Start recording");
				new Thread() {
					@Override
					public void run() {
						Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
						int bufferSize = minBufferSize;
						byte[] dataBuffer = new byte[bufferSize];
						Log.d("AirMicFragment", "Buffer size = " + minBufferSize);
						// The loop ends when stopRecording moves the record state out of
						// RECORDSTATE_RECORDING.
						while(AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {
							int bufferReadResult;
							// The lock pairs with the one around stop(), so a read and a stop
							// never run at the same time.
							synchronized (audioRecord) {
								bufferReadResult = audioRecord.read(dataBuffer, 0,
										bufferSize);
							}
							// Only these two error codes end the loop; any other result falls
							// through to the send.
							if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION
									|| bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
								Log.e("AirMicFragment", "Error reading audio data! status = " + bufferReadResult);
								break;
							}
							try {
								// Copied to a local because the UI thread may null audioApi in
								// disconnectApis between the check and the call.
								AudioApi api = audioApi;
								if (api != null) {
									api.sendAudioEncodedData(new ByteArrayInputStream(dataBuffer), bufferSize, 0);
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
			}
		}

		public void stopRecording() {
			if (deviceInfo instanceof DemoDeviceInfo) {
				return;
			}
			if(AudioRecord.STATE_INITIALIZED == audioRecord.getState()
					&& AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {
				// Holds the same lock as the read loop.
				synchronized(audioRecord) {
					audioRecord.stop();
				}
				Log.d("AirMicFragment", "Recording done…");
			}
		}
	}

	private static final String AIRMIC_FRAGMENT_DEVICE_INFO_KEY = "com.teltetix.AirMicFragment.device_info";

}
