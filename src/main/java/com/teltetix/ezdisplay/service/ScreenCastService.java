/*
 * Runs a foreground Android service that mirrors the phone screen, and optionally its audio, to a
 * connected display device. An "initmirror" start action checks permissions and requests
 * authorization from the device. A grant opens ProjectionActivity, which comes back with a
 * "startmirror" action carrying the projection result. startCapture then builds a ScreenEncoder
 * whose encoded video samples and AAC audio frames go to the ApiManager, but only while it is
 * connected and not in CAPTURE, STREAM or LIVECAM state. The static capturing flag, the encoder
 * field and the stopping flag are shared by the capture path, the stop path, virtual-display
 * callbacks and configuration-change handlers.
 */
package com.teltetix.ezdisplay.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;


import app.codec.ColorFormat;
import common.NotificationChannelFactory;
import common.CrossBorderConsent;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.app.Application;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import account.AppState;
import account.HostControlGateway;

import app.mitenor.media.ApiManager;
import app.util.LogUtil;
import app.util2.DateUtils;
import app.util2.PendingIntents;
import app.util2.StreamingHelper;
import app.util2.VideoSizeUtils;

import encoder.ScreenEncoder;

import device.DeviceManager;

import event.AudioStateEvent;

import app.config.FeatureFlags;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.jcodec.common.model.Size;

import codec.FrameCallbacks;

public class ScreenCastService extends Service implements DisplayApi.DisplayListener, ApiManager.DeviceStateListener {
    /**
     * Static, so isCapturing() can report it without a service instance; startCapture sets it to
     * true and releaseResources sets it back to false.
     */
    private static boolean capturing = false;

    private Intent projectionIntent;
    private Notification notification;
    private DisplayManager displayManager;
    private int densityDpi;
    /**
     * The startId of the "startmirror" command; it is reused as the foreground notification id so
     * cancelNotification can cancel the same notification.
     */
    private int startId;

    /**
     * Raw H.264 dump file, opened in onResumed and written in onOutputBufferAvailable, but only
     * when CrossBorderConsent.isDumpEnabled is true; releaseResources flushes and closes it.
     */
    private FileOutputStream dumpStream;
    private Configuration configuration;
    /**
     * The default size is the base resolution chosen in initDisplayDimensions; the landscape and
     * portrait pairs are derived from it by VideoSizeUtils and picked by
     * getCaptureWidth/getCaptureHeight.
     */
    private int defaultWidth, defaultHeight,landscapeWidth,landscapeHeight,portraitWidth,portraitHeight;

    /**
     * Set from the encoder's mic state callback; isMicRecording reports it.
     */
    private boolean micRecording = false;
    /**
     * Decided once per "initmirror" and cleared if RECORD_AUDIO is denied; startCapture reads it
     * to decide whether the encoder captures audio.
     */
    private boolean audioEnabled;
    private ScreenCastListener listener;

    private ScreenEncoder encoder;

    /**
     * Set to true by stopCapture and back to false by startCapture; the sample and audio listeners
     * check it so no frames are sent once a stop has begun.
     */
    private boolean stopping;

    /**
     * Refreshed from DeviceManager on "initmirror" and on a null start intent; the permission
     * callbacks and "cancelmirror" read it later.
     */
    DeviceInfo deviceInfo = null;


    /**
     * Listens for the system ACTION_CONFIGURATION_CHANGED broadcast, registered in onCreate and
     * unregistered in onDestroy, and does the same work as onConfigurationChanged. It reads the
     * live resource configuration rather than anything in the intent.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration configuration = getResources().getConfiguration();
            ScreenCastService.this.configuration = configuration;
            LogUtil.logVerbose("ScreenCastService", "ACTION_CONFIGURATION_CHANGED, W = " + getCaptureWidth() + ", H = " + getCaptureHeight()+", isMirroring: "+isCapturing());
            // Resizing only while capturing keeps a rotation with no active mirror from touching a
            // stale encoder.
            if (isCapturing() && encoder!=null) {
                encoder.updateSize(getCaptureWidth(), getCaptureHeight());
            }
        }
    };

    /**
     * Builds an H.264 ("video/avc") format at the current capture size with surface input, so
     * frames come from a Surface rather than from input buffers. The I-frame interval is in
     * seconds, so 1 gives a key frame roughly every second.
     */
    private MediaFormat createFormat(int bitrate, int frameRate, int iframeInterval) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", getCaptureWidth(), getCaptureHeight());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);  // seconds between I-frames
        return format;
    }

    /**
     * Picks bitrate and frame rate by quality. getDeviceType only gives 0 or 1: 1 for a "wire"
     * device, else 0. On high-bitrate models, 0 gives 8000 * 960 = 7,680,000 bit/s at 30 fps and 1
     * gives 16000 * 960 = 15,360,000 bit/s at 30 fps. On other models, 0 gives 3,840,000 bit/s at
     * 60 fps and 1 gives 7,680,000 bit/s at 60 fps.
     */
    private MediaFormat createFormatForQuality(int quality) {
        MediaFormat format;

        if (FeatureFlags.isHighBitrateModel()) {
            switch (quality) {
                case 0:
                    format = createFormat(8000 * 960, 30, 1);
                    break;
                case 1:
                    format = createFormat(16000 * 960, 30, 1);
                    break;
                default:
                    format = createFormat(8000 * 960, 30, 1);
                    break;
            }
        } else {
            switch (quality) {
                case 0:
                    format = createFormat(4000 * 960, 60, 1);
                    break;
                case 1:
                    format = createFormat(8000 * 960, 60, 1);
                    break;
                default:
                    format = createFormat(4000 * 960, 24, 1);
                    break;

            }
        }

        // Custom encoding settings override the bitrate and frame rate chosen above, but keep the
        // size, color format and I-frame interval.
        if (CrossBorderConsent.isCustomEncodingEnabled(this)) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, CrossBorderConsent.getCustomBitrate(this));
            format.setFloat(MediaFormat.KEY_FRAME_RATE, CrossBorderConsent.getCustomFrameRate(this));
        }

        return format;
    }

    /**
     * Maps the current device's "type" parameter to a quality level: "wire" gives 1. No device, a
     * missing parameter or any other value gives 0.
     */
    private int getDeviceType() {
        DeviceInfo info = DeviceManager.getInstance().getDeviceInfo();
        int ret = 0;
        if (info != null) {
            String type = info.getParameter("type");
            if (type != null && type.equals("wire")) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Forced portrait wins over the real orientation. Without a configuration yet, the landscape
     * size is used; getCaptureHeight follows the same rules, so the two always agree.
     */
    private int getCaptureWidth() {
        if (CrossBorderConsent.isForcePortrait(this)) {
            return portraitWidth;
        }
        if (configuration == null || !isPortrait())
            return landscapeWidth;
        else
            return portraitWidth;
    }

    /**
     * Asks the connected device for authorization; the deviceInfo argument is not read here. On
     * denial the authorization connection is dropped before the listener hears about it. On grant
     * the listener is told first, then ProjectionActivity is started to get the user's
     * screen-capture consent.
     */
    private void requestAuthorization(DeviceInfo deviceInfo) {
        DeviceManager.getInstance().getApiManager().connectWithListener(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsDenied(AuthorizationApi authorizationApi, AuthorizationApi.AuthorizationListener.DeniedReason reason) {
                DeviceManager.getInstance().getApiManager().disconnectAuthorization();
                if (listener != null) {
                    listener.onAuthorizationDenied();
                }
            }

            @Override
            public void authorizationIsGranted(AuthorizationApi authorizationApi, int width, int height) {
                if (listener != null) {
                    listener.onAuthorizationGranted();
                }

                Intent i = new Intent(ScreenCastService.this, ProjectionActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK, which
                // is set just above.
                startActivity(i);
            }
        },0,0);
    }

    /**
     * Chooses the base capture resolution: 1920x1080 only when the model supports Full HD and
     * ColorFormat reports Full HD, otherwise 1280x720. computeLandscapeSize and
     * computePortraitSize depend on these values, so this must run first.
     */
    private void initDisplayDimensions() {
        DisplayMetrics metrics = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);

            if(FeatureFlags.supportsFullHd() && ColorFormat.isFullHd()) {
                defaultWidth = 1920;
                defaultHeight = 1080;
            }else{
                defaultWidth = 1280;
                defaultHeight = 720;
            }
        densityDpi = metrics.densityDpi;
    }

    /**
     * A landscape configuration returns false at once. Otherwise the display rotation decides: 0
     * or 180 degrees counts as portrait, and 90 or 270 counts as landscape.
     */
    private boolean isPortrait() {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            return false;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
            return true;
        return false;
    }


    /**
     * Reads a boolean preference that defaults to false; when it is true, "initmirror" turns off
     * capturing of device audio.
     */
    private boolean isAudioInputEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("com.teltetix.iezvu.support_audioin", false);
    }

    /**
     * Called when the virtual display stops or turns off. It closes the dump file, clears the
     * static capturing flag, removes the notification, posts an audio-off event and reports the
     * new state (false) to the listener. It does not release the encoder itself; stopCapture and
     * startCapture do that.
     */
    private void releaseResources() {
        LogUtil.logVerbose("ScreenCastService", "releaseResource");

        if (CrossBorderConsent.isDumpEnabled(getApplicationContext())) {
            if (dumpStream != null) {
                try {
                    dumpStream.flush();
                    dumpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared before the listener call below, so listeners see false.
        ScreenCastService.capturing = false;

        //cancel notification
        cancelNotification();

        // post audio state to event bus.
        AudioStateEvent stateEvent = new AudioStateEvent(false);
        // AudioStateEvent(false) pairs with the AudioStateEvent(true) posted in onResumed, so
        // subscribers can follow whether mirroring is active.
        EventBus.getDefault().post(stateEvent);
        if (listener != null) {
            listener.onCaptureStateChanged(capturing);
        }
    }


    /**
     * Also registers this service for display and device events; stopCapture and the restart
     * branch of startCapture remove both registrations. The codec callback only logs and
     * optionally dumps output; frames are sent through the sample listener instead.
     */
    private void setEncoderCallbacks(ScreenEncoder encoder) {
        DeviceManager.getInstance().getApiManager().addDisplayListener(this);
        DeviceManager.getInstance().getApiManager().addDeviceListener(this);
        MediaCodec.Callback encoderCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {

            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo info) {
                LogUtil.logVerbose("ScreenCastService", "onOutputBufferAvailable");
                long start = System.currentTimeMillis();
                ByteBuffer raw = mediaCodec.getOutputBuffer(i);
                // Position and limit restrict the shared output buffer to this sample's bytes, so
                // the copy below takes exactly info.size bytes starting at info.offset.
                raw.position(info.offset);
                raw.limit(info.offset + info.size);
                byte[] b = new byte[info.size];
                raw.get(b);

                // At least five bytes are needed to read b[4]. With a 4-byte start code (00 00 00
                // 01), b[4] is the NAL header, and its low five bits are the H.264 NAL unit type:
                // for example 0x65 & 0x1F = 5, an IDR slice, and 0x67 & 0x1F = 7, an SPS.
                if (info.size >= 5) {
                    LogUtil.logVerbose("ScreenCastService", "H264 data size = " + info.size + ", nal type " + (b[4] & 0x1F)); //0x1F = 00011111
                    try {
                        long startSendH264 = System.currentTimeMillis();
                        // Writes go to the dump only when dumping is enabled and the file was
                        // opened in onResumed; write errors are logged and do not stop the codec
                        // callback.
                        if (CrossBorderConsent.isDumpEnabled(getApplicationContext())) {
                            if (dumpStream != null) {
                                dumpStream.write(b, 0, info.size);
                            }
                        }
                        LogUtil.logVerbose("ScreenCastService", "sendH264Time elapse time = " + (System.currentTimeMillis() - startSendH264));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logVerbose("ScreenCastService", "elapse time = " + (System.currentTimeMillis() - start));
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                LogUtil.logErrorWithThrowable("ScreenCastService", "onError", e.getCause());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

            }
        };
        encoder.setCodecCallback(encoderCallback);
    }


    /**
     * Synchronized so that two start requests cannot build two encoders. If capture is already
     * marked active it returns early. A leftover encoder from an earlier session is stopped and
     * released, and its listeners removed, before new sizes are computed and a new encoder is
     * built.
     */
    private synchronized void startCapture(Intent projectionIntent) {
        if (ScreenCastService.capturing) {
            LogUtil.logVerbose("ScreenCastService", "already capture");
            return; //if capturing, then return.
        }
        if (encoder != null) {
            encoder.stop(this);
            encoder.release();
            encoder = null;
            DeviceManager.getInstance().getApiManager().removeDisplayListener(this);
            DeviceManager.getInstance().getApiManager().removeDeviceListener(this);
        }
        // The order matters: initDisplayDimensions sets the default size, which both size
        // computations read, and getCaptureWidth/getCaptureHeight need those results before the
        // encoder is constructed.
        initDisplayDimensions();
        computeLandscapeSize();
        computePortraitSize();

        // Uses the startId saved in onStartCommand as the notification id; cancelNotification
        // cancels the same id.
        startForeground(startId, notification);
        // Cleared here so that frames from the new session pass the checks in the sample and audio
        // listeners.
        stopping = false;

        ScreenCastService.capturing = true;

        LogUtil.logVerbose("ScreenCastService", "startScreenCapture");
        // The format is supplied through a callback rather than built once, so each getFormat call
        // uses the current device type, custom settings and capture size, for example after
        // updateSize on rotation.
        encoder = new ScreenEncoder(this,
                projectionIntent, getCaptureWidth(), getCaptureHeight(),
                new ScreenEncoder.FormatProvider() {
                    @Override
                    public MediaFormat getFormat() {
                        int deviceType = getDeviceType();
                        return createFormatForQuality(deviceType);
                    }
                }, audioEnabled);
        // Audio listeners are attached only when audio was enabled at "initmirror" and the
        // RECORD_AUDIO permission was not denied.
        if (audioEnabled) {
            encoder.setAudioListener(new FrameCallbacks.FrameListener() {
                @Override
                public void onAudioFrame(ByteBuffer aacBuffer, int bufferInfoSize) {
                    ApiManager.ConnectionState currentState = DeviceManager.getInstance().getApiManager().currentState();

                    // Audio is sent only while connected, not stopping, and not in CAPTURE, STREAM
                    // or LIVECAM state; in those states the connection is busy with another mode,
                    // so mirror audio is dropped.
                    if (DeviceManager.getInstance().getApiManager().isConnected() &&  !stopping && DeviceManager.getInstance().getApiManager() != null
                            && currentState != ApiManager.ConnectionState.CAPTURE
                            && currentState != ApiManager.ConnectionState.STREAM
                            && currentState != ApiManager.ConnectionState.LIVECAM) {
                        DeviceManager.getInstance().getApiManager().sendAudio(aacBuffer, bufferInfoSize);
                    }
                }
            });
            encoder.setMicStateListener(new FrameCallbacks.ConfigCallback() {
                @Override
                public void onMicStateChanged(boolean isFirst) {
                    // The callback value is stored as is; isMicRecording returns it.
                    micRecording = isFirst;
                }
            });
        }
        setEncoderCallbacks(encoder);
        // Each encoded video sample goes to the device under the same state rules as audio; the
        // timeout value from the encoder is passed through unchanged.
        encoder.setSampleListener(new ScreenEncoder.SampleListener() {
            @Override
            public void onSample(byte[] b, int size, int timeOut) {
                ApiManager.ConnectionState currentState = DeviceManager.getInstance().getApiManager().currentState();
                if (DeviceManager.getInstance().getApiManager().isConnected() && !stopping && DeviceManager.getInstance().getApiManager() != null
                        && currentState != ApiManager.ConnectionState.CAPTURE
                        && currentState != ApiManager.ConnectionState.STREAM
                        && currentState != ApiManager.ConnectionState.LIVECAM) {
                    DeviceManager.getInstance().getApiManager().sendMirrorFrame(b, size, timeOut);
                }
            }
        });
        // Watches system displays. When the display named "SCREENCAST_VIRTUAL" turns off, the
        // foreground state and capture resources are released, so turning off the mirrored display
        // ends the session.
        encoder.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                LogUtil.logVerbose("ScreenCastService", "DisplayAdd");
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                LogUtil.logVerbose("ScreenCastService", "DisplayRemove");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                LogUtil.logVerbose("ScreenCastService", "DisplayChanged");
                Display display = displayManager.getDisplay(displayId);
                if ("SCREENCAST_VIRTUAL".equals(display.getName())) {
                    if (display.getState() == Display.STATE_OFF) {
                        stopForeground(true);
                        releaseResources();
                    }
                }

            }
        });
        // Virtual display lifecycle: onResumed opens the optional dump file and announces that
        // capture is active; onStopped releases resources.
        encoder.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                LogUtil.logDebug("ScreenCastService", "onPaused");
                super.onPaused();
            }

            @Override
            public void onResumed() {
                LogUtil.logDebug("ScreenCastService", "onResumed");
                super.onResumed();
                // The dump file is named from the UTC minute and the current capture size, for
                // example "<minute>_1280_720.h264", in the app's "testscreencapture" external
                // files directory, which is created if missing.
                if (CrossBorderConsent.isDumpEnabled(getApplicationContext())) {
                    try {
                        File debugDir = Application.getInstance().getExternalFilesDir("testscreencapture");
                        if (!debugDir.exists()) {
                            debugDir.mkdirs();
                        }
                        dumpStream = new FileOutputStream(
                                new File(debugDir, DateUtils.formatUtcMinutes(new Date())
                                        + "_" + getCaptureWidth() + "_" + getCaptureHeight()
                                        + ".h264"));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // post state to event bus
                AudioStateEvent stateEvent = new AudioStateEvent(true);
                // Announces audio-on and reports the capture state, which startCapture has already
                // set to true.
                EventBus.getDefault().post(stateEvent);
                if (listener != null) {
                    listener.onCaptureStateChanged(capturing);
                }
            }

            @Override
            public void onStopped() {
                LogUtil.logDebug("ScreenCastService", "onStopped");
                super.onStopped();
                releaseResources();
            }
        });

        // All listeners and callbacks are set before start so no early event is missed.
        encoder.start(this);

    }


    /**
     * Builds the foreground notification stored in the notification field, which startCapture
     * passes to startForeground. Its three actions send "stopmirror", "increaselatency" and
     * "decreaselatency" back to this service through onStartCommand.
     */
    private void createNotification() {

        Intent stopIntent = new Intent(ScreenCastService.this, ScreenCastService.class);
        stopIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");

        Intent intent = ScreenCastService
                .this
                .getPackageManager()
                .getLaunchIntentForPackage(ScreenCastService
                        .this.getPackageName());


        // Clearing flags and package on the launcher intent lets tapping the notification bring
        // the app forward from its launcher entry.
        intent.setFlags(0);
        intent.setPackage(null);

        Intent increaseLatencyIntent = new Intent(ScreenCastService.this, ScreenCastService.class);
        increaseLatencyIntent.setAction("com.teltetix.ezdisplay.service.increaselatency");
        Intent decreaseLatencyIntent = new Intent(ScreenCastService.this, ScreenCastService.class);
        decreaseLatencyIntent.setAction("com.teltetix.ezdisplay.service.decreaselatency");


        // Request codes 0, 1 and 2 keep the three service PendingIntents distinct; with one code
        // they could resolve to the same PendingIntent.
        PendingIntent stopPendingIntent = PendingIntents.getServicePendingIntent(this, 0,
                stopIntent, 0);
        PendingIntent increaseLatencyPendingIntent = PendingIntents.getServicePendingIntent(this, 1,
                increaseLatencyIntent, 0);
        PendingIntent decreaseLatencyPendingIntent = PendingIntents.getServicePendingIntent(this, 2,
                decreaseLatencyIntent, 0);

        PendingIntent pendingIntent = PendingIntents.getActivityPendingIntent(this, 0,
                intent, 0);


        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);


        if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelId = "ScreenMirrorChannelID";
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification must belong to a channel, so the low-importance "Mirror"
            // channel is created first; creating an existing channel again is allowed by Android.
            NotificationChannel channel = NotificationChannelFactory.create(channelId, "Mirror", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("mirroring");
            mNotificationManager.createNotificationChannel(channel);
            Notification.Builder notificationBuilder = new Notification.Builder(this, channelId)
                    .setLargeIcon(largeIconBitmap)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting")
                    .setContentIntent(pendingIntent)
                    .setChannelId(channelId);
            notificationBuilder.addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop casting", stopPendingIntent);
            // The sound's delay on the device, a step at a time.
            notificationBuilder.addAction(android.R.drawable.ic_media_rew, "Sound earlier", decreaseLatencyPendingIntent);
            notificationBuilder.addAction(android.R.drawable.ic_media_ff, "Sound later", increaseLatencyPendingIntent);
            notification = notificationBuilder.build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(ScreenCastService.this)
                    .setLargeIcon(largeIconBitmap)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting")
                    .setContentIntent(pendingIntent);

            notificationBuilder.addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop casting", stopPendingIntent);
            // The sound's delay on the device, a step at a time.
            notificationBuilder.addAction(android.R.drawable.ic_media_rew, "Sound earlier", decreaseLatencyPendingIntent);
            notificationBuilder.addAction(android.R.drawable.ic_media_ff, "Sound later", increaseLatencyPendingIntent);
            notification = notificationBuilder.build();
        }

    }

    /**
     * Landscape size is derived from the default size; the final argument 2 is passed as is to
     * VideoSizeUtils.
     */
    private void computeLandscapeSize() {
        Size tmpSize = VideoSizeUtils.computeScreenSize(this, defaultWidth, defaultHeight, 2);
        landscapeWidth = tmpSize.getWidth();
        landscapeHeight = tmpSize.getHeight();
    }

    /**
     * Portrait size starts from the default size, but switches to 1920x1080 whenever ColorFormat
     * reports Full HD, even when the model does not support Full HD and the default is 1280x720.
     */
    private void computePortraitSize() {
        int portraitSrcWidth = defaultWidth;
        int portraitSrcHeight = defaultHeight;
        if(ColorFormat.isFullHd()){
            portraitSrcWidth = 1920;
            portraitSrcHeight = 1080;
        }
        Size tmpSize = VideoSizeUtils.computeScreenSize(this, portraitSrcWidth, portraitSrcHeight, 1);
        portraitWidth = tmpSize.getWidth();
        portraitHeight = tmpSize.getHeight();
    }


    /**
     * Removes the foreground state and then cancels the notification by the saved startId, the
     * same id startForeground used.
     */
    private void cancelNotification() {
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(startId);
    }

    /**
     * Works only while capturing with audio enabled; a local copy of the encoder field is taken so
     * the null check and the call use the same object.
     */
    private void disableMicRecording() {
        if (isCapturing()) {
            ScreenEncoder localEncoder = encoder;
            if (localEncoder != null && audioEnabled) {
                localEncoder.disableMic();
            }
        }
    }

    /**
     * Mirror of disableMicRecording with the same guards; both are reached through start actions.
     */
    private void enableMicRecording() {
        if (isCapturing()) {
            ScreenEncoder localEncoder = encoder;
            if (localEncoder != null && audioEnabled) {
                localEncoder.enableMic();
            }
        }
    }

    private Activity getCurrentActivity() {
        return DeviceManager.getInstance().getActivity();
    }

    /**
     * Forced portrait wins, then the same orientation logic as getCaptureWidth; keep both methods
     * in step so width and height come from the same size pair.
     */
    private int getCaptureHeight() {
        if (CrossBorderConsent.isForcePortrait(this)) {
            return portraitHeight;
        }
        if (configuration == null || !isPortrait())
            return landscapeHeight;
        else
            return portraitHeight;
    }

    /**
     * Synchronized on the service instance, while isCapturing below is static synchronized and so
     * locks on the class.
     */
    public synchronized boolean isMicRecording() {
        return micRecording;
    }

    public static synchronized boolean isCapturing() {
        return capturing;
    }

    /**
     * Bound clients register here through LocalBinder; a null listener just disables the
     * callbacks.
     */
    public void setListener(ScreenCastListener listener) {
        this.listener = listener;
    }

    public void setProjectionIntent(Intent projectionIntent) {
        this.projectionIntent = projectionIntent;
    }

    /**
     * Does nothing if not capturing and no encoder is left, so repeated stop requests are harmless.
     */
    public synchronized void stopCapture() {
        LogUtil.logVerbose("ScreenCastService", "stopScreenCapture");
        // Returns early only when both the flag is clear and no encoder is left, so it still
        // cleans up an encoder left after releaseResources cleared the flag.
        if (!ScreenCastService.capturing && encoder == null) {
            return;
        }

        if (encoder != null) {
            encoder.stop(this);
            encoder.release();
            encoder = null;
        }

        // The stopping flag is set after the encoder is released; the sample and audio listeners
        // check it so frames arriving late are not sent.
        stopForeground(true);
        stopping = true;

        // Only a plain mirror session is ended on the device and its earlier state restored; in
        // CAPTURE, STREAM or LIVECAM the connection is left in that mode.
        ApiManager.ConnectionState currentState = DeviceManager.getInstance().getApiManager().currentState();
        if (currentState != ApiManager.ConnectionState.CAPTURE
                && currentState != ApiManager.ConnectionState.STREAM
                && currentState != ApiManager.ConnectionState.LIVECAM) {
            DeviceManager.getInstance().getApiManager().stopMirrorCapture();
            DeviceManager.getInstance().getApiManager().restorePreviousState();
        }

        // Undoes the registrations made in setEncoderCallbacks.
        DeviceManager.getInstance().getApiManager().removeDisplayListener(this);
        DeviceManager.getInstance().getApiManager().removeDeviceListener(this);

        LogUtil.logVerbose("ScreenCastService", "stopScreenCapture");
    }

    /**
     * Returns the same LocalBinder for every bind, giving clients direct access to this service
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stores the new configuration so the capture size follows the new orientation, then resizes a
     * running encoder. The configReceiver does the same work for the broadcast form of this event.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configuration = newConfig;
        LogUtil.logVerbose("ScreenCastService", "onConfigurationChanged , W = " + getCaptureWidth() + ", H = " + getCaptureHeight()+", isMirroring: "+isCapturing()+ " class "+this);
        if (isCapturing() && encoder!=null) {
            encoder.updateSize(getCaptureWidth(), getCaptureHeight());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole service lifetime and unregistered in onDestroy; removing either
        // call would leave the receiver unbalanced.
        registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    @Override
    public void onDestroy() {
        LogUtil.logVerbose("ScreenCastService", "onDestroy");
        unregisterReceiver(configReceiver);
        super.onDestroy();
    }

    /**
     * Routes start commands by action. Each path returns START_NOT_STICKY, so the system does not
     * recreate the service on its own after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With no intent there is no action to run, so any running capture is stopped and the
        // foreground state dropped.
        if (intent == null) {
            LogUtil.logVerbose("ScreenCastService","State onStart: intent null");
            deviceInfo = DeviceManager.getInstance().getDeviceInfo();

            if (capturing) {
                LogUtil.logVerbose("ScreenCastService","State restart: last " + (capturing)+", release resources ");
                stopCapture();
                stopForeground(true);
            } else {
                LogUtil.logVerbose("ScreenCastService","State onStart: last "+(capturing));
            }

            return Service.START_NOT_STICKY;  // no restart
        }
        String action = intent.getAction();
        if (action != null) {
            LogUtil.logVerbose("ScreenCastService","State Action = "+action);
        }
        if (action != null) {
            if (action.equals("com.teltetix.ezdisplay.service.initmirror")) {
                deviceInfo = DeviceManager.getInstance().getDeviceInfo();
                // Audio is captured only when the device supports AAC-ELD, Android is 10 (API 29)
                // or newer, and the audio-input preference is off.
                audioEnabled = deviceInfo != null && deviceInfo.supportAACELD() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isAudioInputEnabled();

                if (CrossBorderConsent.isDumpEnabled(getApplicationContext())) { //save .h264 file to Android
                    // Check that the storage permission is granted.
                    Dexter.withActivity(getCurrentActivity())
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .withListener(new PermissionListener() {
                                // Remembers a permanent denial so a later rationale callback does
                                // not ask again.
                                boolean permanentlyDenied;

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    permanentlyDenied = response.isPermanentlyDenied();
                                    Toast.makeText(getCurrentActivity(), "WRITE_EXTERNAL_STORAGE should be allowed", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {

                                    // Authorization is requested only after storage permission is
                                    // granted; on denial only a toast is shown.
                                    if (deviceInfo != null) {
                                        requestAuthorization(deviceInfo);
                                    }
                                }

                                @Override
                                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                    if (!permanentlyDenied) {
                                        token.continuePermissionRequest();
                                    }
                                }
                            }).check();
                } else {
                    // Without dumping, RECORD_AUDIO is asked for only when audio is wanted.
                    // Authorization goes ahead whether it is granted or denied; denial only turns
                    // audio off.
                    if (audioEnabled) {
                        Dexter.withActivity(getCurrentActivity())
                                .withPermission(Manifest.permission.RECORD_AUDIO)
                                .withListener(new PermissionListener() {
                                    boolean permanentlyDenied;

                                    @Override
                                    public void onPermissionDenied(PermissionDeniedResponse response) {
                                        audioEnabled = false;
                                        permanentlyDenied = response.isPermanentlyDenied();
                                        if(deviceInfo != null) {
                                            requestAuthorization(deviceInfo);
                                        }
                                    }

                                    @Override
                                    public void onPermissionGranted(PermissionGrantedResponse response) {
                                        if(deviceInfo != null) {
                                            requestAuthorization(deviceInfo);
                                        }
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                        if (!permanentlyDenied) {
                                            token.continuePermissionRequest();
                                        }
                                    }
                                }).check();
                    }else{
                        if(deviceInfo != null) {
                            requestAuthorization(deviceInfo);
                        }
                    }
                }

            } else if (action.equals("com.teltetix.ezdisplay.service.requestmirror")) {

                // Opens ProjectionActivity directly with projection type 0, without the
                // authorization step.
                Intent i = new Intent(this, ProjectionActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.putExtra("com.teltetix.projection_type", 0);
                startActivity(i);

            } else if (action.equals("com.teltetix.ezdisplay.service.startmirror")) {
                // -10001 is the default when no result code is present. Capture starts only with a
                // result code and a projection data intent; the whole start intent, not the
                // extracted extra, is passed on.
                int resultCode = intent.getIntExtra("actions.service.result.code.key", -10001);
                Intent projectionIntent = ((Intent) intent.getParcelableExtra("actions.service.result.intent.key"));
                if (resultCode != -10001 && projectionIntent != null) {
                    configuration = getResources().getConfiguration();
                    setProjectionIntent(intent);
                    // startId must be stored before createNotification and startCapture, because
                    // startForeground and cancelNotification use it as the notification id.
                    this.startId = startId;
                    createNotification();
                    startCapture(intent);
                }

            } else if (action.equals("com.teltetix.ezdisplay.service.stopmirror")) {
                // Sent by the notification's stop action: the notification is removed first, then
                // capture stops.
                cancelNotification();
                stopCapture();
            } else if (action.equals("com.teltetix.ezdisplay.service.cancelmirror")) {
                // For this device type, a standby image is shown only if the connection is up and
                // idle.
                if (deviceInfo instanceof PigeonDeviceInfo && DeviceManager.getInstance().getApiManager().isConnected() && DeviceManager.getInstance().getApiManager().currentState() == ApiManager.ConnectionState.IDLE) {
                    StreamingHelper.startStandbyImage(this);
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.increaselatency")) {
                // Each press moves the device's audio delay by one step; nothing happens if there
                // is no gateway instance.
                HostControlGateway gateway = HostControlGateway.getInstance();
                if (gateway != null) {
                    gateway.increaseAudioLatency();
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.decreaselatency")) {
                HostControlGateway gateway = HostControlGateway.getInstance();
                if (gateway != null) {
                    gateway.decreaseAudioLatency();
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.enablemicrecording")) {
                enableMicRecording();
            } else if (action.equals("com.teltetix.ezdisplay.service.disablemicrecording")) {
                disableMicRecording();
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.logVerbose("ScreenCastService", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Any position change on the display stops idle streaming.
     */
    @Override
    public void positionDidChange(DisplayApi displayApi, int total, int current) {
        LogUtil.logVerbose("ScreenCastService", "positionDidChange " + total +"  position = "+current);
        StreamingHelper.stopIdleStreaming();
    }

    /**
     * A disconnect request from the device stops mirroring on the device, disconnects, stops local
     * capture and turns AppState back on.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi displayApi) {
        DeviceManager.getInstance().getApiManager().stopMirror();
        DeviceManager.getInstance().disconnect();
        stopCapture();
        stopForeground(true);
        AppState.setEnabled(true);
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int index, int captureSessionId) {
        LogUtil.logVerbose("ScreenCastService", "remoteRequestToStartDisplaying " + index +"  position = "+captureSessionId);
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
        LogUtil.logVerbose("ScreenCastService", "remoteRequestToStopDisplaying");
    }

    @Override
    public void roleDidChange(DisplayApi displayApi, DisplayApi.Role role) {
        LogUtil.logVerbose("ScreenCastService", "roleDidChange Role = " + role);
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        // Only these two device kinds start a new authorization when the device changes; the
        // deviceInfo argument is not read by requestAuthorization.
        if (deviceInfo instanceof PigeonDeviceInfo || deviceInfo instanceof AndroidRxInfo) {
            requestAuthorization(deviceInfo);
        }
    }

    /**
     * Used by bound clients to reach this service instance and call setListener or stopCapture.
     */
    public class LocalBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }
    }

    /**
     * Callbacks for authorization results and capture state changes; they arrive on whatever
     * thread the triggering callback runs on.
     */
    public interface ScreenCastListener {
        public void onAuthorizationGranted();

        public void onAuthorizationDenied();

        public void onCaptureStateChanged(boolean isCapturing);
    }


    /**
     * One binder per service instance, returned by every onBind.
     */
    private final IBinder binder = new LocalBinder();


}
