/*
 * Streams the device screen to a USB accessory as H.264 frames. An "initaccessorymirror" command
 * opens the accessory, then starts a reader thread on its input and a one-second ping timer. Once
 * the reader sees a ping reply, the timer switches to resending a resolution packet every second
 * and launches ProjectionActivity. A later "startmirror" command carrying a capture result code
 * and data configures an AVC encoder whose input surface backs a MediaProjection virtual display,
 * and each encoded buffer is written to the accessory behind a 16-byte header. The notification
 * action, the projection's end, an accessory detach or the virtual display turning off stop the
 * mirror, and all packets share one static sequence counter.
 */
package com.teltetix.ezdisplay.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetix.mitenor.R;
import app.util.LogUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;

public class UsbAccessoryMirrorService extends Service {
    private static final String TAG = "UsbAccessoryMirrorService";
    /**
     * Static, so one counter is shared by ping, resolution and frame packets, and by every
     * instance of the service in the process.
     */
    private static int sequenceNumber = 0;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    private PowerManager.WakeLock wakeLock;
    private Notification notification;
    /**
     * -10001 marks "no capture result yet"; onStartCommand uses the same value as the default when
     * reading the result-code extra.
     */
    private int resultCode = -10001;
    private Intent resultData = null;
    /**
     * Set only after the virtual display first resumes and the encoder is started, and cleared by
     * stopEncoding; it keeps startScreenCapture from running twice and gates stopScreenCapture.
     */
    private boolean capturing = false;

    /**
     * A non-null value means the accessory is open: the send methods and the reader loop check it,
     * and closeAccessory clears it.
     */
    UsbAccessory accessory = null;
    private DisplayManager.DisplayListener displayListener;
    private boolean receiverRegistered = false;

    private MediaCodec encoder;
    private MediaFormat videoFormat;
    private Surface inputSurface;
    /**
     * Set by the reader thread when a reply arrives and polled by the resolution timer;
     * closeAccessory resets it so a new accessory repeats the exchange.
     */
    private boolean videoFormatSent;
    /**
     * Set by the reader thread on a ping reply and polled by the ping timer; closeAccessory resets
     * it.
     */
    private boolean pinged;

    /**
     * Width and height are fixed at 1280x720 in initServices; only densityDpi comes from the real
     * display.
     */
    private int width;
    private int height;
    private int densityDpi;
    private MediaProjectionManager projectionManager;
    private DisplayManager displayManager;
    private UsbManager usbManager;

    /**
     * Both streams wrap the same file descriptor, so reads and writes go through one accessory
     * connection.
     */
    ParcelFileDescriptor accessoryFd = null;
    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;

    public UsbAccessoryMirrorService() {
    }

    /**
     * Returns the current value, then increments it: the first packet gets 0 and the next gets 1.
     */
    protected static int nextSequenceNumber() {
        return sequenceNumber++;
    }


    @Override
    public void onCreate(){
        super.onCreate();
        // Runs before any start command, so the managers, listener and capture size exist before
        // openAccessory or startScreenCapture use them.
        initServices();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            String action = intent.getAction();
            if(action != null)
                LogUtil.logDebug(TAG, "State Action = " + action);
            if(action!=null){
                if (action.equals("com.teltetix.ezdisplay.service.initaccessorymirror")) {
                    // The accessory comes from the intent's extras, which must be present for this
                    // action.
                    accessory = intent.getExtras().getParcelable("com.teltetix.ezdisplay.service.usb_accessory");
                    openAccessory(accessory);
                    // The receiver keeps a registered flag, so repeated init commands register it
                    // only once.
                    registerDetachReceiver();
                } else if (action.equals("com.teltetix.ezdisplay.service.startmirror")) {
                    int resultCode = intent.getIntExtra("actions.service.result.code.key", -10001);
                    Intent resultData = intent.getParcelableExtra("actions.service.result.intent.key");
                    // Capture starts only when both the result code and the result intent arrived;
                    // otherwise the command is ignored.
                    if (resultCode != -10001 && resultData != null) {
                        setScreenCaptureResult(resultCode, resultData);
                        startScreenCapture();
                        createNotification();
                        // The start id doubles as the foreground notification id.
                        startForeground(startId, notification);
                    }
                } else if (action.equals("com.teltetix.ezdisplay.service.stopmirror")) {
                    // Removes the casting notification before tearing down display, projection and
                    // encoder.
                    cancelNotification();
                    stopScreenCapture();
                } else {
                    LogUtil.logDebug(TAG, "receive action " + action + " is not supported");
                }
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void startProjectionActivity() {
        Intent projectionActivityIntent = new Intent(this, ProjectionActivity.class);
        projectionActivityIntent.putExtra("com.teltetix.projection_type", 2);
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        projectionActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(projectionActivityIntent);
    }

    public void setScreenCaptureResult(int resultCode, Intent resultData) {
        this.resultCode = resultCode;
        this.resultData = resultData;
    }

    @TargetApi(21)
    private void startScreenCapture() {
        if (capturing) {
            LogUtil.logDebug(TAG, "already capture");
        } else {
            // A partial wake lock keeps the CPU running with the screen off; it is released only
            // in closeAccessory.
            acquireWakeLock(this);
            LogUtil.logDebug(TAG, "startScreenCapture");
            // stopEncoding nulls the encoder, so each capture after a stop creates a fresh codec,
            // while a leftover one is reused.
            if(encoder == null) {
                try {
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // MediaCodec requires the callback to be set before configure for asynchronous
                // operation.
                setEncoderCallback();
                LogUtil.logDebug(TAG, "configure");
                // Quality 0 gives 3,840,000 bit/s at 60 frames per second with a key frame every
                // second.
                videoFormat = createFormatForQuality(0);
                encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (IllegalStateException e){
                LogUtil.logErrorWithThrowable(TAG, "IllegalStateException", e);
            }
            // The input surface must be created after configure and before start; it becomes the
            // virtual display's output.
            inputSurface = encoder.createInputSurface();
            // An existing projection is reused; otherwise a new one is obtained from the stored
            // result before mirroring begins.
            if(mediaProjection != null) {
                startMirroring();
            }else if (resultCode != 0 && resultData != null) {
                acquireMediaProjection();
                startMirroring();
            }
        }
    }

    @TargetApi(21)
    private void setEncoderCallback(){
        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {

            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                LogUtil.logDebug(TAG, "onOutputBufferAvailable");
                long difference = System.currentTimeMillis();
                // Runs for each encoded chunk; the bytes are copied out so the codec buffer can be
                // returned at once.
                ByteBuffer encodedData = codec.getOutputBuffer(index);
                // Limiting to offset..offset+size copies exactly the bytes the codec reported for
                // this buffer.
                encodedData.position(info.offset);
                encodedData.limit(info.offset + info.size);
                byte[] h264data = new byte[info.size];
                encodedData.get(h264data);
                // The low five bits of the byte after a 4-byte start code are the H.264 NAL unit
                // type; it is only logged.
                int nalType = h264data[4] & 0x1F;
                LogUtil.logDebug(TAG, "H264 data size = " + h264data.length + ", nal type " + nalType);
                try{
                    long sendDifference = System.currentTimeMillis();
                    // Exceptions are caught here so the output buffer is still released below.
                    sendImageToServer(h264data);
                    LogUtil.logDebug(TAG, "sendH264Time elapse time = " + (System.currentTimeMillis()-sendDifference));
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Output buffers must be returned or the encoder stops producing once all are
                // held.
                encoder.releaseOutputBuffer(index, System.nanoTime());
                difference = System.currentTimeMillis() - difference;
                LogUtil.logDebug(TAG, "elapse time = " + difference);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                LogUtil.logErrorWithThrowable(TAG, "onError", e.getCause());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

            }
        });
    }

    /**
     * Maps a quality level to encoder settings: 1 doubles the bit rate to 7,680,000, and any value
     * other than 0 or 1 drops to 24 frames per second; all use a one-second key frame interval.
     */
    private MediaFormat createFormatForQuality(int qualityEnum) {
        MediaFormat format;
        switch (qualityEnum) {
            case 0:
                int bitrate = 3840000;
                format = createVideoFormat(bitrate, 60, 1);
                break;
            case 1:
                int highBitrate = 7680000;
                format = createVideoFormat(highBitrate, 60, 1);
                break;
            default:
                format = createVideoFormat(3840000, 24, 1);
        }
        return format;
    }

    @TargetApi(21)
    private MediaFormat createVideoFormat(int bitrate, int frameRate, int interval) {
        // Uses the width and height fields, so initServices must have run first.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Surface color format means frames arrive through the input surface, which is why
        // onInputBufferAvailable does nothing.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, interval);
        return format;
    }


    @TargetApi(21)
    private void startMirroring() {
        // OWN_CONTENT_ONLY keeps other apps' windows from being placed on the display, and PUBLIC
        // makes it visible to other apps and the display listener.
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
        // The name "ScreenCapture" is what onDisplayChanged matches to detect this display turning
        // off.
        virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", width, height, densityDpi, flags, inputSurface, new VirtualDisplay.Callback() {
            @Override
            public void onResumed() {
                LogUtil.logInfo(TAG, "onResumed");
                super.onResumed();
                // The encoder is started only on the first resume; later resumes after a pause
                // leave it running.
                if(!capturing)
                    encoder.start();
                capturing = true;
            }

            @Override
            public void onPaused() {
                LogUtil.logInfo(TAG, "onPaused");
                super.onPaused();
            }

            @Override
            public void onStopped() {
                LogUtil.logInfo(TAG, "onStopped");
                super.onStopped();
                // A stopped display tears down the encoder and cancels the notification.
                stopEncoding();
            }
        }, null);
        // Registered after the display exists and unregistered in stopScreenCapture.
        displayManager.registerDisplayListener(displayListener, null);
    }

    @TargetApi(21)
    private void acquireMediaProjection() {
        // The projection is kept in the field until releaseMediaProjection stops it.
        mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        // The system asks for the callback before any capture; its end of the projection ends
        // the mirror.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Stopping goes through a stopmirror command to this service, so teardown follows
                // the same path as the notification action.
                requestStop();
            }
        }, null);
    }

    @TargetApi(21)
    private void stopEncoding(){
        // Clearing the flag first makes a later stopScreenCapture a no-op.
        capturing = false;
        if (encoder != null) {
            // The codec is stopped before release, and the field is nulled so startScreenCapture
            // builds a new one.
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        cancelNotification();
    }

    private void cancelNotification(){
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with id 1001.
        notificationManager.cancel(1001);
    }

    @TargetApi(21)
    private void createNotification() {

        // Tapping the action sends a stopmirror command back to this service.
        Intent stopAction = new Intent(this, UsbAccessoryMirrorService.class);
        stopAction.setAction("com.teltetix.ezdisplay.service.stopmirror");
        PendingIntent stopActionPendingIntent = PendingIntent.getService(this, 0, stopAction, 0);
        Bitmap launcherIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);

        Notification.Builder builder = new Notification.Builder(this)
                .setLargeIcon(launcherIcon)
                .setSmallIcon(R.drawable.screen_casting_notification)
                .setContentTitle("Screen casting");
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop casting",
                stopActionPendingIntent);
        notification = builder.build();
    }

    @TargetApi(21)
    private void initServices() {
        DisplayMetrics metrics = new DisplayMetrics();

        displayManager = (DisplayManager)getSystemService(DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener(){


            @Override
            public void onDisplayAdded(int displayId) {
                LogUtil.logDebug(TAG, "DisplayAdd");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                LogUtil.logDebug(TAG, "DisplayChanged");
                Display currentDisplay = displayManager.getDisplay(displayId);
                // Reacts only when this service's virtual display reports STATE_OFF, then runs the
                // full stop path.
                if("ScreenCapture".equals(currentDisplay.getName())&&Display.STATE_OFF == currentDisplay.getState()){
                    stopScreenCapture();
                    stopForeground(true);
                    stopEncoding();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                LogUtil.logDebug(TAG, "DisplayRemove");
            }
        };
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The capture size is fixed regardless of the screen metrics read above.
        int width = 1280;
        int height = 720;

        this.width = width;
        this.height = height;
        this.densityDpi = metrics.densityDpi;

        projectionManager = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE));
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);


    }

    @TargetApi(21)
    public void stopScreenCapture(){
        // When capturing is false this does nothing; otherwise it leaves the foreground, then
        // releases listener, display and projection before the encoder.
        if(capturing){
            stopForeground(true);
            if(virtualDisplay!=null) {
                LogUtil.logDebug(TAG, "stopScreenCapture");
                displayManager.unregisterDisplayListener(displayListener);
                virtualDisplay.release();
                virtualDisplay = null;
                releaseMediaProjection();
            }
            stopEncoding();
        }
    }

    @TargetApi(21)
    private void releaseMediaProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    private ByteBuffer buildResolutionPacket() {
        // 24 bytes, little-endian: magic, sequence, four type bytes, payload length 8, then width
        // and height; at 1280x720 the payload holds 1280 and 720 as two ints.
        ByteBuffer ssHeader = ByteBuffer.allocate(24);
        ssHeader.order(ByteOrder.LITTLE_ENDIAN);
        ssHeader.putInt(0xf0); //Magic
        ssHeader.putInt(UsbAccessoryMirrorService.nextSequenceNumber()); //Sequence
        ssHeader.put((byte) 0x05); //TLV Type (resolution)
        ssHeader.put((byte) 0x00); //TLV Type (resolution)
        ssHeader.put((byte) 0x00); //TLV Type (resolution)
        ssHeader.put((byte) 0x00); //TLV Type (resolution)
        ssHeader.putInt(0x8); //TLV Length
        ssHeader.putInt(width);
        ssHeader.putInt(height);
        return ssHeader;
    }

    private void sendResolutionToServer() {
        // All three senders lock on the service, so packets from the timers and the codec callback
        // never interleave on the stream.
        synchronized (this) {
            if (accessory != null) {
                LogUtil.logDebug(TAG, "try to sendH264ImageResolutionToServer: " + accessory.getModel());
                ByteBuffer buffer = buildResolutionPacket();
                try {
                    // array() writes the whole backing array, which the builder fills completely.
                    outputStream.write(buffer.array());
                    outputStream.flush();
                } catch (final IOException e) {
                    // Write failures are only logged; the "done" log below still runs.
                    LogUtil.logErrorWithThrowable(TAG, "sendH264ImageResolutionToServer fail" + accessory.getModel() + ") fail.", e);
                }
                LogUtil.logDebug(TAG, "sendH264ImageResolutionToServer(" + accessory.getModel() + ") done.");
            } else {
                LogUtil.logDebug(TAG, "mAccessory is null.");
            }
        }
    }

    /**
     * Resends the resolution every second, starting now, until the reader marks a reply; each call
     * makes its own Timer thread.
     */
    private void scheduleResolutionSending() {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LogUtil.logDebug(TAG, "Is VideoFormat send = " + videoFormatSent);
                if (videoFormatSent) {
                    timer.cancel();
                } else {
                    sendResolutionToServer();
                }
            }
        }, 0, 1000);
    }

    private ByteBuffer buildFrameHeader(int dataLength) {
        // Header for one frame: magic, sequence, four type bytes and the payload length; the
        // payload follows directly.
        ByteBuffer ssHeader = ByteBuffer.allocate(16); // allocate space for 4+4+4+4
        ssHeader.order(ByteOrder.LITTLE_ENDIAN);
        ssHeader.putInt(0xf0); //Magic
        ssHeader.putInt(UsbAccessoryMirrorService.nextSequenceNumber()); //Sequence
        ssHeader.put((byte) 0x06); //Type (image)
        ssHeader.put((byte) 0x00);
        ssHeader.put((byte) 0x00);
        ssHeader.put((byte) 0x00);
        // For a 5000-byte frame this is 5000, and 16 + 5000 bytes go out in total.
        ssHeader.putInt(dataLength);
        return ssHeader;
    }

    private void sendImageToServer(byte[] encodedData) {
        synchronized (this) {
            if (accessory != null) {
                LogUtil.logDebug(TAG, "try to sentImageToServer: " + accessory.getModel());
                ByteBuffer buffer = buildFrameHeader(encodedData.length);
                try {
                    // Header and payload are written under one lock, so no other packet can fall
                    // between them.
                    outputStream.write(buffer.array());
                    outputStream.write(encodedData);
                    outputStream.flush();
                } catch (final IOException e) {
                    LogUtil.logErrorWithThrowable(TAG, "sentImageToServer fail" + accessory.getModel() + ") fail.", e);
                }
                LogUtil.logDebug(TAG, "sentImageToServer(" + accessory.getModel() + ") done.");
            } else {
                LogUtil.logDebug(TAG, "mAccessory is null.");
            }
        }
    }

    private ByteBuffer buildPingPacket() {
        // A 16-byte header with type byte 0x01 and length 0, sent with no payload.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0xf0);
        buffer.putInt(nextSequenceNumber());
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.putInt(0);
        return buffer;
    }

    private void sendPingToServer2() {
        synchronized (this) {
            if (accessory != null) {
                LogUtil.logDebug(TAG, "try to sendPingToServer: " + accessory.getModel());
                ByteBuffer buffer = buildPingPacket();
                try {
                    outputStream.write(buffer.array());
                    outputStream.flush();
                } catch (final IOException e) {
                    LogUtil.logErrorWithThrowable(TAG, "sendPingToServer fail" + accessory.getModel() + ") fail.", e);
                }
                LogUtil.logDebug(TAG, "sendPingToServer(" + accessory.getModel() + ") done.");
            } else {
                LogUtil.logDebug(TAG, "mAccessory is null.");
            }
        }
    }

    private void acquireWakeLock(Context context) {
        // A lock is made and acquired only when none exists, so repeated starts do not stack
        // acquisitions.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UsbAccessoryMirrorService");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    private void requestStop() {
        // Sends a stopmirror command to this service.
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        startService(intent);
    }

    /**
     * The flag keeps the receiver from being registered twice; unregisterReceiver on an
     * unregistered receiver would throw.
     */
    public synchronized void registerDetachReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            registerReceiver(detachReceiver, filter);
            receiverRegistered = true;
        }
    }

    public synchronized void unregisterDetachReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(detachReceiver);
            receiverRegistered = false;
        }
    }

    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
                // A stop is requested for any accessory detach, but state is closed only when the
                // detached accessory is the open one.
                requestStop();
                UsbAccessory detachedAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (detachedAccessory != null && detachedAccessory.equals(accessory)) {
                    Toast.makeText(UsbAccessoryMirrorService.this, accessory.getDescription() + " DETACHED", Toast.LENGTH_SHORT).show();
                    closeAccessory();
                }
            }
        }
    };

    private void openAccessory(UsbAccessory accessory) {
        // openAccessory returns null when the accessory cannot be opened, in which case no
        // streams, timer or reader start.
        accessoryFd = usbManager.openAccessory(accessory);
        if (accessoryFd != null) {
            this.accessory = accessory;
            FileDescriptor fd = accessoryFd.getFileDescriptor();
            inputStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(fd);
            LogUtil.logDebug(TAG, "accessory opened");
            // Pinging starts before the reader thread, and replies are picked up by that thread.
            startPingTimer();
            new Thread(){
                @Override
                public void run(){
                    int ret = 0;
                    // Byte 8 of each 16-byte read is checked, the same offset as the type byte in
                    // the outgoing headers, after magic and sequence.
                    byte[] buffer = new byte[16];
                    // The loop ends when read returns -1 at end of stream, when closeAccessory
                    // clears the accessory, or on an IOException.
                    while (ret >= 0&&UsbAccessoryMirrorService.this.accessory!=null) {
                        try {
                            LogUtil.logDebug(TAG, "before read stream "+ret);
                            ret = inputStream.read(buffer);
                            LogUtil.logDebug(TAG, "ret size = " + ret);
                        } catch (IOException e) {
                            LogUtil.logErrorWithThrowable(TAG,"read fail", e);
                            break;
                        }
                        byte responseType = buffer[8];
                        LogUtil.logDebug(TAG, "responseType = " + responseType);
                        // Only two reply types change state: 0xF1 sets pinged and 0xF5 sets
                        // videoFormatSent; any other value is ignored.
                        switch (responseType) {
                            case (byte) 0xF1:
                                LogUtil.logDebug(TAG, "Ping replyed");
                                pinged = true;
                                break;
                            case (byte) 0xF5:
                                LogUtil.logDebug(TAG, "Video format replyed");
                                videoFormatSent = true;
                                break;
                        }
                    }
                }
            }.start();
        }else{
            LogUtil.logDebug(TAG,"accessory open fail");
        }
    }

    private void startPingTimer() {
        // Pings every second from now until the reader marks a reply.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LogUtil.logDebug(TAG,"Is Pinged = "+pinged);
                // On the first tick after a ping reply, this timer stops, the resolution timer
                // starts and the projection activity launches, once per call.
                if (pinged) {
                    timer.cancel();

                    scheduleResolutionSending();
                    startProjectionActivity();

                } else {
                    sendPingToServer2();
                }
            }
        }, 0, 1000);
    }

    private void closeAccessory() {
        // A close failure is ignored; the finally block always resets the accessory, the handshake
        // flags and the wake lock.
        try {
            if (accessoryFd != null) {
                accessoryFd.close();
            }
        } catch (IOException e) {
        } finally {
            accessoryFd = null;
            accessory = null;
            // Clearing both flags means the next opened accessory goes through ping and resolution
            // again.
            pinged = false;
            videoFormatSent = false;
            releaseWakeLock();
        }
        // The detach receiver is unregistered after the state reset, so a new init command
        // registers it again.
        unregisterDetachReceiver();
    }
}
