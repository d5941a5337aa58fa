/*
 * Runs a screen capture in three stages: start obtains the projection, registers callbacks, then
 * builds the encoder and virtual display and optionally an audio thread; updateSize rebuilds only
 * the encoder behind the same virtual display; stop tears it all down. Codec, projection and
 * display callbacks arrive on the main looper's handler, while AAC encoding runs on its own thread
 * until that thread is interrupted. The setters only store listeners, which are read whenever an
 * event arrives.
 */
package encoder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import codec.FrameCallbacks;

/**
 * Records the phone's screen into H.264: a virtual display named SCREENCAST_VIRTUAL draws into an
 * encoder whose format the FormatProvider gives. The start intent holds the user's consent to the
 * recording, as ProjectionActivity hands it on. Each encoded sample goes to the SampleListener
 * (bytes, offset 0, length) and then to the codec callback, after which the buffer is released.
 * With audio, the phone's sound (or the microphone, once enabled) is encoded to AAC for the audio
 * listener.
 */
public class ScreenEncoder {
    private static final String TAG = "ScreenEncoder";
    private static final String DISPLAY_NAME = "SCREENCAST_VIRTUAL";
    private static final int SAMPLE_RATE = 44100;

    public interface FormatProvider {
        MediaFormat getFormat();
    }

    public interface SampleListener {
        void onSample(byte[] sample, int offset, int length);
    }

    private final Intent projectionIntent;
    private final FormatProvider formatProvider;
    private final boolean audio;
    /**
     * Main-looper handler: codec, projection, display and virtual display callbacks are all
     * delivered on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * The encoder's size; updateSize changes it and the next startVideo reads it.
     */
    private int width;
    private int height;
    private MediaProjection projection;
    private MediaCodec videoCodec;
    private VirtualDisplay virtualDisplay;
    private SampleListener sampleListener;
    private MediaCodec.Callback codecCallback;
    private DisplayManager.DisplayListener displayListener;
    private VirtualDisplay.Callback virtualDisplayCallback;
    private FrameCallbacks.FrameListener audioListener;
    private FrameCallbacks.ConfigCallback micStateListener;
    /**
     * Volatile because setMic writes it on the caller's thread while openRecord reads it on the
     * audio thread.
     */
    private volatile boolean mic;
    /**
     * The running audio thread, or null; stopAudio interrupts it but does not wait for it to end.
     */
    private Thread audioThread;

    public ScreenEncoder(Context context, Intent projectionIntent, int width, int height, FormatProvider formatProvider) {
        this(context, projectionIntent, width, height, formatProvider, false);
    }

    public ScreenEncoder(Context context, Intent projectionIntent, int width, int height, FormatProvider formatProvider, boolean audio) {
        // Keeps the application context, which outlives any activity, for restarting the encoder
        // in updateSize.
        this.context = context.getApplicationContext();
        this.projectionIntent = projectionIntent;
        this.width = width;
        this.height = height;
        this.formatProvider = formatProvider;
        this.audio = audio;
    }

    public void setSampleListener(SampleListener sampleListener) {
        this.sampleListener = sampleListener;
    }

    public void setCodecCallback(MediaCodec.Callback codecCallback) {
        this.codecCallback = codecCallback;
    }

    public void setDisplayListener(DisplayManager.DisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setVirtualDisplayCallback(VirtualDisplay.Callback virtualDisplayCallback) {
        this.virtualDisplayCallback = virtualDisplayCallback;
    }

    public void setAudioListener(FrameCallbacks.FrameListener audioListener) {
        this.audioListener = audioListener;
    }

    public void setMicStateListener(FrameCallbacks.ConfigCallback micStateListener) {
        this.micStateListener = micStateListener;
    }

    public void start(Context context) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The start intent carries the user's consent: its result code and data.
        projection = manager.getMediaProjection(projectionIntent.getIntExtra("actions.service.result.code.key", Activity.RESULT_CANCELED),
                (Intent) projectionIntent.getParcelableExtra("actions.service.result.intent.key"));
        // getMediaProjection returns null for any result code other than RESULT_OK, as when the
        // extra is missing and RESULT_CANCELED is used; nothing is started then.
        if (projection == null) {
            Log.w(TAG, "no screen projection");
            return;
        }
        // The system asks for a callback before the screen is recorded; it ends the recording
        // when the projection stops.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Runs on the handler, so it may come after stop has already released the codec
                // and display; stopVideo skips whatever is gone.
                stopVideo();
            }
        }, handler);
        if (displayListener != null) {
            ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, handler);
        }
        // If no encoder can be created, the method returns with the projection still held; stop or
        // release gives it back.
        try {
            startVideo(context);
        } catch (IOException e) {
            Log.e(TAG, "no H.264 encoder: " + e);
            return;
        }
        // Audio starts only after video succeeded, and only when the constructor asked for it.
        if (audio) {
            startAudio();
        }
    }

    private void startVideo(Context context) throws IOException {
        // The provider is asked again on every restart, and its width and height are always
        // replaced by this object's size.
        MediaFormat format = formatProvider.getFormat();
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                if (codecCallback != null) {
                    codecCallback.onInputBufferAvailable(codec, index);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                // The sample is copied out of the codec buffer because that buffer is released
                // below; zero-size buffers skip the listener.
                if (sampleListener != null && info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    byte[] sample = new byte[info.size];
                    output.position(info.offset);
                    output.get(sample, 0, info.size);
                    sampleListener.onSample(sample, 0, info.size);
                }
                // The codec callback sees the same index but must not release it, since this
                // method always releases it afterwards.
                if (codecCallback != null) {
                    codecCallback.onOutputBufferAvailable(codec, index, info);
                }
                codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                if (codecCallback != null) {
                    codecCallback.onError(codec, e);
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                if (codecCallback != null) {
                    codecCallback.onOutputFormatChanged(codec, format);
                }
            }
        }, handler);
        // Order matters: createInputSurface is valid only between configure and start.
        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface input = videoCodec.createInputSurface();
        videoCodec.start();
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // On a restart the existing virtual display is kept, resized and pointed at the new
        // surface, so the projection never has to create a second display.
        if (virtualDisplay != null) {
            virtualDisplay.resize(width, height, dpi);
            virtualDisplay.setSurface(input);
        } else {
            // Created once per projection; AUTO_MIRROR makes it mirror the phone's own display.
            virtualDisplay = projection.createVirtualDisplay(DISPLAY_NAME, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, input, virtualDisplayCallback, handler);
        }
    }

    /**
     * Each field is checked and cleared, so a second call does nothing.
     */
    private void stopVideo() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (videoCodec != null) {
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }
    }

    /**
     * Records again at another size, as after the screen turned.
     */
    public void updateSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Without a virtual display nothing is recording, so only the new size is stored for the
        // next start.
        if (virtualDisplay != null) {
            // The display is detached first so it stops drawing into the surface of the codec
            // released below.
            virtualDisplay.setSurface(null);
            if (videoCodec != null) {
                videoCodec.stop();
                videoCodec.release();
                videoCodec = null;
            }
            try {
                startVideo(context);
            } catch (IOException e) {
                Log.e(TAG, "encoder not restarted: " + e);
            }
        }
    }

    public void enableMic() {
        setMic(true);
    }

    public void disableMic() {
        setMic(false);
    }

    private void setMic(boolean on) {
        // Repeating the same value does nothing; a change restarts the audio thread so openRecord
        // picks the new source, then reports the new state.
        if (mic != on) {
            mic = on;
            stopAudio();
            startAudio();
            if (micStateListener != null) {
                micStateListener.onMicStateChanged(on);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private AudioRecord openRecord(int bufferSize) {
        AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build();
        AudioRecord.Builder builder = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(bufferSize);
        // Playback capture needs Android 10 or later and the projection, and takes only media and
        // game sounds; with the mic on, or on older systems, the microphone is recorded instead.
        if (!mic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(projection)
                    .addMatchingUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .addMatchingUsage(android.media.AudioAttributes.USAGE_GAME)
                    .build());
        } else {
            builder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        return builder.build();
    }

    private void startAudio() {
        // Each call makes a new thread, so stopAudio must run first or the old thread keeps
        // encoding.
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeAudio();
            }
        }, TAG + " audio");
        audioThread.start();
    }

    private void stopAudio() {
        if (audioThread != null) {
            audioThread.interrupt();
            audioThread = null;
        }
    }

    /**
     * Reads PCM and encodes it to AAC until the thread is interrupted.
     */
    private void encodeAudio() {
        // getMinBufferSize may give a small size or a negative error code; either way at least
        // 4096 bytes are used, so a minimum of 3584 becomes 4096.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord record = null;
        MediaCodec aac = null;
        try {
            record = openRecord(bufferSize);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            aac = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            aac.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aac.start();
            record.startRecording();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!Thread.currentThread().isInterrupted()) {
                // Each dequeue waits at most 10000 microseconds, so the interrupt flag is checked
                // roughly every 20 ms.
                int in = aac.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer input = aac.getInputBuffer(in);
                    // A failed read returns a negative code; it is queued as an empty buffer so
                    // the input index is still handed back.
                    int read = record.read(input, input.remaining());
                    // Timestamps are the monotonic clock in microseconds, the unit MediaCodec
                    // expects.
                    aac.queueInputBuffer(in, 0, Math.max(read, 0), System.nanoTime() / 1000, 0);
                }
                int out = aac.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    // Codec-config output is withheld; position and limit frame just the sample,
                    // and the listener must use it before releaseOutputBuffer.
                    if (audioListener != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer output = aac.getOutputBuffer(out);
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        audioListener.onAudioFrame(output, info.size);
                    }
                    aac.releaseOutputBuffer(out, false);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "sound not recorded: " + e);
        } finally {
            if (record != null) {
                record.release();
            }
            if (aac != null) {
                aac.release();
            }
        }
    }

    /**
     * The projection stops first, so the system tells the virtual display's callback that the
     * recording stopped.
     */
    public void stop(Context context) {
        // Audio is interrupted first; stopVideo then runs directly instead of waiting for onStop
        // on the handler.
        stopAudio();
        release();
        stopVideo();
        if (displayListener != null) {
            ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        }
    }

    /**
     * Stops only the projection; the encoder and display are left to stop or to onStop.
     */
    public void release() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }
}
