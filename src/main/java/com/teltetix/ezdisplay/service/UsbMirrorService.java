/*
 * Runs a started Android service that mirrors the device screen as H.264 frames to a client
 * connected over a loopback TCP port. An init command stores the dongle config JSON, uploads an
 * analytics record from it and starts a thread that accepts connections on the given port. Each
 * connection either launches ProjectionActivity for capture permission or, when a projection
 * intent is already stored, starts capture at once. A start command carrying that permission posts
 * a foreground notification and builds a ScreenEncoder whose samples are written to the client
 * socket behind a 32-byte header. Stop commands, power disconnection, or the virtual display
 * turning off or stopping all tear down through closeConnections, which also releases the wake
 * lock and power receiver.
 */
package com.teltetix.ezdisplay.service;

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
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;


import app.codec.ColorFormat;
import common.NotificationChannelFactory;
import common.CrossBorderConsent;

import com.teltetix.mitenor.R;

import account.MiteNorUrls;

import app.util.LogUtil;
import app.util.VersionUtils;

import analytics.DongleAnalytics;

import app.util2.JsonEncoder;
import app.util2.PendingIntents;
import app.util2.VideoSizeUtils;

import encoder.ScreenEncoder;

import app.config.FeatureFlags;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Locale;

import org.jcodec.common.model.Size;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbMirrorService extends Service {
    /**
     * Set by the accept thread; closeConnections closes and nulls it, and the thread's finally
     * block compares against it to tell whether a newer server has replaced its own.
     */
    protected ServerSocket eventServer;
    /**
     * Static, so header sequence numbers keep counting across service instances; like any int it
     * wraps to negative after Integer.MAX_VALUE.
     */
    private static int frameSequence;
    private int captureWidth;
    private int captureHeight;
    private int baseWidth;
    private int baseHeight;
    /**
     * Encoder width: the mirror size in portrait, otherwise (landscape or no configuration yet)
     * the capture size. currentConfig is checked first because isPortraitOrientation dereferences
     * it.
     */
    private int currentWidth(){
        if (currentConfig != null) {
            if (isPortraitOrientation())
                return mirrorWidth;
            else
                return captureWidth;
        } else {
            return captureWidth;
        }
    }
    private int currentHeight() {
        if (currentConfig != null) {
            if (isPortraitOrientation())
                return mirrorHeight;
            else
                return captureHeight;
        } else {
            return captureHeight;
        }
    }

    private ScreenEncoder screenCapture;
    /**
     * The latest accepted client; frames are written to it under the service monitor, and each new
     * accept replaces it.
     */
    private Socket mirrorClientSocket;
    private DisplayManager displayManager;
    private int densityDpi;
    private Intent projectionIntent;
    private int startId;
    private Notification notification;
    private Thread eventThread;
    private Configuration currentConfig;
    private boolean eventLoopStopped;
    private boolean captureStopped;
    /**
     * Static, so it outlives the service object; startScreenCapture refuses to start again while
     * it is true, and onCaptureStopped clears it.
     */
    private static boolean capturing;
    private int mirrorWidth;
    private int mirrorHeight;
    private PowerDisconnectReceiver powerReceiver;
    private String configJson;
    /**
     * Overrides taken from the init command; createEncodingFormat is used unless both are nonzero.
     */
    private int frameRate = 0;
    private int bitRate = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Builds the device-info object from the dongle's msg JSON and adds OS, device, app and
     * country fields, overwriting any same-named keys in msg. Throws JSONException if msg is not a
     * JSON object.
     */
    private static JSONObject buildDeviceInfoJson(Context context, String msg) throws JSONException {
        JSONObject deviceJson = new JSONObject(msg);
        deviceJson.put("os_type", "android");
        deviceJson.put("os_version", Build.VERSION.RELEASE);
        deviceJson.put("manufacturer", Build.MANUFACTURER);
        deviceJson.put("model", Build.MODEL);
        deviceJson.put("app_id", context.getPackageName());
        deviceJson.put("app_version", VersionUtils.getVersionName(context));
        deviceJson.put("country_code", Locale.getDefault().getCountry());
        return deviceJson;
    }

    /**
     * Registered in onCreate for ACTION_CONFIGURATION_CHANGED; reads the live configuration from
     * resources and resizes the encoder while mirroring, matching onConfigurationChanged.
     */
    private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration newConfig = getResources().getConfiguration();
            currentConfig = newConfig;
            if (isMirroring() && (screenCapture != null)) {
                screenCapture.updateSize(currentWidth(), currentHeight());
            }
        }
    };

    /**
     * Post-increment: the first header carries 0, the next 1.
     */
    protected static int nextSequence() {
        return frameSequence++;
    }

    /**
     * Tracks receiver registration; read and written only inside the synchronized register and
     * unregister methods.
     */
    private boolean powerReceiverRegistered = false;

    /**
     * Builds an AVC format at the current width and height with surface input, so frames come from
     * a Surface rather than byte buffers; the I-frame interval is in seconds.
     */
    private MediaFormat createVideoFormat(int bitrate, int frameRate, int iframeInterval) {

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                currentWidth(), currentHeight());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        return format;
    }

    /**
     * Picks bitrate and frame rate by quality level and model. startScreenCapture passes 1, giving
     * 15,360,000 bps at 30 fps on high-bitrate models and 7,680,000 bps at 30 fps otherwise.
     * Unknown levels fall back to 7,680,000 bps at 30 fps on high-bitrate models and 3,840,000 bps
     * at 24 fps otherwise.
     */
    private MediaFormat createEncodingFormat(int qualityLevel) {
        MediaFormat format;
        if (FeatureFlags.isHighBitrateModel()) {
            switch (qualityLevel) {
                case 0:
                default:
                    format = createVideoFormat(7680 * 1000, 30, 1);
                    break;
                case 1:
                    format = createVideoFormat(15360 * 1000, 30, 1);
                    break;
            }
        } else {
            switch (qualityLevel) {
                case 0:
                    format = createVideoFormat(3840 * 1000, 30, 1);
                    break;
                case 1:
                    format = createVideoFormat(7680 * 1000, 30, 1);
                    break;
                default:
                    format = createVideoFormat(3840 * 1000, 24, 1);
            }
        }
        // Custom encoding settings, when enabled, replace the bitrate and frame rate chosen above
        // but keep the size and I-frame interval.
        if (CrossBorderConsent.isCustomEncodingEnabled(this)) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, CrossBorderConsent.getCustomBitrate(this));
            format.setFloat(MediaFormat.KEY_FRAME_RATE, CrossBorderConsent.getCustomFrameRate(this));
        }
        return format;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 24, lifts all StrictMode thread checks on the creating thread, so disk or
        // network calls made there are not flagged.
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        IntentFilter configFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // Unregistered in onDestroy; the pair must stay matched, or unregisterReceiver throws.
        registerReceiver(configChangeReceiver, configFilter);
    }

    @Override
    public void onDestroy() {
            unregisterReceiver(configChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stored before resizing, because currentWidth and currentHeight read the orientation from
        // it.
        currentConfig = newConfig;
        LogUtil.logVerbose("UsbMirrorService","onConfigurationChanged , W = " + currentWidth() + ", H = " + currentHeight() + ", isMirroring: " + isMirroring());
        if (isMirroring()) {
            if (screenCapture != null) {
                screenCapture.updateSize(currentWidth(), currentHeight());
            }
        }
    }


    /**
     * Returns ota_vendor from the msg of the first entry whose type is "ad". Returns null when
     * there is no config or no such entry, or when the JSON is malformed or lacks a key.
     */
    private String findAdVendor() {
        if (configJson == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(configJson);
            for(int i=0;i<array.length();i++){
                JSONObject dongle = array.getJSONObject(i);
                if(dongle.getString("type").equalsIgnoreCase("ad")){
                    String adMsg = dongle.getString("msg");
                    JSONObject jsonMsg = new JSONObject(adMsg);
                    return jsonMsg.getString("ota_vendor");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void startEventServer(final int port) {
        eventLoopStopped = false;
        // Closes any earlier server and client socket first, which also makes the old thread's
        // blocked accept() throw and exit.
        closeConnections();
        eventThread = new Thread() {
            @Override
            public void run() {
                ServerSocket server = null;
                try {
                    // Binds only to the loopback interface with a backlog of 50, so connections
                    // can come only from the same device.
                    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                    eventServer = server;
                    LogUtil.logVerbose("UsbMirrorService","eventPort = " + port);
                    server.setReuseAddress(true);
                    // Zero timeout: accept blocks until a client connects or the socket is closed.
                    server.setSoTimeout(0);
                    while (!eventLoopStopped && !Thread.currentThread().isInterrupted()) {
                        LogUtil.logVerbose("UsbMirrorService","waiting event");
                        // Blocks here; a later connection overwrites this field, so frames go to
                        // the newest client.
                        mirrorClientSocket = server.accept();
                        LogUtil.logVerbose("UsbMirrorService"," got event connection from "+mirrorClientSocket.toString());
                        // Plays the bundled audio resource on its own thread for each accepted
                        // connection.
                        Thread t = new Thread(){
                            @Override
                            public void run() {
                                MediaPlayer bg = MediaPlayer.create(UsbMirrorService.this,R.raw.mitenor_music);
                                bg.start();
                            }
                        };
                        t.start();
                        // Returns without waiting for capture, so the loop goes straight back to
                        // accept.
                        handleEventConnection();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Only the thread whose server is still current tears down; after
                    // startEventServer swaps in a new server, the old thread's exit leaves the new
                    // one open.
                    if (eventServer == server)
                        closeConnections();
                }
            }
        };
        eventThread.start();
    }

    /**
     * Without a stored projection intent, opens ProjectionActivity in a fresh task to ask for
     * capture permission; otherwise capture starts directly with the stored intent.
     */
    private void handleEventConnection() {
        registerPowerReceiver();
        if (projectionIntent == null) {
            Intent intent = new Intent(this,ProjectionActivity.class);
            intent.putExtra("com.teltetix.projection_type",1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            startScreenCapture(projectionIntent);
        }

    }

    /**
     * Chooses the base size: 1280x720, or 1920x1080 when the high-resolution flag is on and
     * ColorFormat reports full HD support. Also records the default display's density.
     */
    private void initDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        baseWidth = 1280;
        baseHeight = 720;
        if(FeatureFlags.isHighResolutionEnabled() && ColorFormat.supportsFullHd()) {
            baseWidth = 1920;
            baseHeight = 1080;
        }

        densityDpi = metrics.densityDpi;
    }

    /**
     * Sends the stop action back to this service through startService, so onStartCommand handles
     * it the same way as a notification tap.
     */
    private void sendStopBroadcast() {
        Intent intent = new Intent(this,UsbMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        startService(intent);
    }

    /**
     * Requires a non-null currentConfig. A landscape configuration returns false; otherwise
     * rotation 0 or 180 counts as portrait, so rotation 90 or 270 returns false even when the
     * configuration is not landscape.
     */
    private boolean isPortraitOrientation() {
        if (currentConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Uses the first "ad" entry: its msg plus the device fields becomes the query string on the
     * base help URL, which is then launched.
     */
    private void openHelpUrl() {
        if (configJson == null || configJson.isEmpty())
            return;
        String baseHelpUrl = MiteNorUrls.getAdbUrl(this);
        try {
            JSONArray dongles = new JSONArray(configJson);
            for (int i=0;i<dongles.length();i++) {
                JSONObject dongle = dongles.getJSONObject(i);
                String type = dongle.getString("type");
                if (type.equalsIgnoreCase("ad")) {
                    String msg = dongle.getString("msg");
                    JSONObject deviceJson = buildDeviceInfoJson(this, msg);
                    StringBuilder b = buildQueryString(deviceJson);
                    String helpUrl = baseHelpUrl + b.toString();
                    LogUtil.logVerbose("UsbMirrorService", "mHelpUrl "+helpUrl);
                    launchAppWithUrl(helpUrl);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared after every attempt, on success or on a JSON error, so later calls return early;
        // launchAppWithUrl has already read configJson through findAdVendor by this point.
        configJson = null;
    }

    /**
     * Relaunches this app's own launcher activity in a fresh task, passing the link inside a
     * nested intent under "web shared bundle" and the vendor when one is found.
     */
    private void launchAppWithUrl(String link) {

                String packageName = getPackageName();
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                Intent extra = new Intent();
                extra.putExtra(Intent.EXTRA_TEXT, link);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("web shared bundle",extra);
                intent.putExtra("com.teltetix.iezvu.mode_selection",1);
                String adVendor = findAdVendor();
                if(adVendor!=null)
                   intent.putExtra("otavendor bundle",adVendor);
                startActivity(intent);

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Null intents and null actions are ignored; every path returns START_NOT_STICKY, so the
        // system does not recreate the service after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null)
                LogUtil.logVerbose("UsbMirrorService","State Action = " + action);
            if (action != null) {
                if (action.equals("com.teltetix.ezdisplay.service.initadbmirror")) {
                    // Init command: keep the config, report it, then start the event server only
                    // for a positive port; the default of -1 skips it.
                    configJson = intent.getStringExtra("msg");
                    reportDeviceStatus();
                    int port = intent.getIntExtra("port",-1);
                    frameRate = intent.getIntExtra("framerate",0);
                    bitRate = intent.getIntExtra("bitrate",0);
                    LogUtil.logVerbose("UsbMirrorService","port " + port);
                    if (port > 0) {
                        startEventServer(port);
                    }

                } else if (action.equals("com.teltetix.ezdisplay.service.startmirror")) {
                    int resultCode = intent.getIntExtra("actions.service.result.code.key", -10001);
                    Intent projectionData = intent.getParcelableExtra("actions.service.result.intent.key");
                    // -10001 marks a missing result code, so capture starts only with both a code
                    // and projection data. The whole command intent, not just the data extra, is
                    // stored and handed to the encoder.
                    if (resultCode != -10001 && projectionData != null) {
                        currentConfig = getResources().getConfiguration();
                        setProjectionIntent(intent);
                        this.startId = startId;
                        // Must precede startScreenCapture, which passes this notification to
                        // startForeground.
                        createNotification();
                        startScreenCapture(intent);
                    }
                } else if (action.equals("com.teltetix.ezdisplay.service.stopmirror")) {
                    // Stop removes the notification before releasing the encoder and connections.
                    cancelNotification();
                    stopScreenCapture();
                } else if (action.equals("com.teltetix.ezdisplay.service.cancelmirror")) {
                    // Cancel opens the help URL, then clears capturing and closes the connections
                    // and the notification.
                    openHelpUrl();
                    onCaptureStopped();
                } else {
                    LogUtil.logVerbose("UsbMirrorService","receive action " + action + " is not supported");
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Clears the capturing flag so startScreenCapture can run again, then closes sockets, receiver
     * and wake lock and removes the notification.
     */
    private void onCaptureStopped() {
        capturing = false;
        closeConnections();
        cancelNotification();
    }

    private PowerManager.WakeLock wakeLock;
    /**
     * Releases only if held and drops the reference, so the next acquireWakeLock creates a fresh
     * lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
    }
    /**
     * Uploads one analytics record from the first "ad" entry. A missing hostname, deviceid,
     * firmware_version or ota_vendor key throws JSONException, which is caught, and nothing is
     * uploaded.
     */
    private void reportDeviceStatus() {
        if (configJson == null || configJson.isEmpty())
            return;
        try {
            JSONArray dongles = new JSONArray(configJson);
            for(int i=0;i<dongles.length();i++){
                JSONObject dongle = dongles.getJSONObject(i);
                String type = dongle.getString("type");
                if(type.equalsIgnoreCase("ad")){
                    String msg = dongle.getString("msg");
                    JSONObject deviceJson = new JSONObject(msg);
                    String hostname = deviceJson.getString("hostname");
                    String deviceid = deviceJson.getString("deviceid");
                    String firmware = deviceJson.getString("firmware_version");
                    String otavendor = deviceJson.getString("ota_vendor");
                    if(hostname!=null && deviceid!=null && firmware!=null)
                        DongleAnalytics.uploadRecord(hostname, deviceid, firmware,otavendor);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setEncoderCallback(ScreenEncoder encoder) {
        encoder.setCodecCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {}
            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                LogUtil.logVerbose("UsbMirrorService","onOutputBufferAvailable");
                long startTime = System.currentTimeMillis();
                // Narrows the buffer to offset..offset+size before copying, so h264 holds exactly
                // this encoded chunk.
                ByteBuffer encodedData = mediaCodec.getOutputBuffer(i);
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                byte[] h264 = new byte[bufferInfo.size];
                encodedData.get(h264);
                byte nalType;
                // With a 4-byte start code, byte 4 is the NAL header and its low five bits are the
                // unit type; for example 0x65 & 0x1f = 5. Buffers shorter than 5 bytes skip this
                // logging.
                if (h264.length >= 5) {
                    nalType = (byte) (h264[4] & 0x1f);
                    LogUtil.logVerbose("UsbMirrorService","H264 data size = " + h264.length + ", nal type " + nalType);
                    try {
                        long sendStartTime = System.currentTimeMillis();
                        LogUtil.logVerbose("UsbMirrorService","sendH264Time elapse time = " +
                                (System.currentTimeMillis() - sendStartTime));
                    } catch (Exception e) {
                        LogUtil.logVerbose("UsbMirrorService","sendH264Time, Exception " + Log.getStackTraceString(e));
                        e.printStackTrace();
                    }
                    LogUtil.logVerbose("UsbMirrorService","elapse time = " + (System.currentTimeMillis() - startTime));
                }
                // Runs for every output buffer, but only the first call after an init does
                // anything, because openHelpUrl clears configJson.
                openHelpUrl();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                LogUtil.logErrorWithThrowable("UsbMirrorService", "onError", e.getCause());
            }
        });
    }

    /**
     * Registered while an event connection or capture is active; unplugging power routes a stop
     * command back to the service.
     */
    private class PowerDisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logVerbose("UsbMirrorService","onReceive = " + intent.getAction());
            if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                sendStopBroadcast();
            }
        }
    }

    public synchronized boolean isMirroring() {
        return capturing;
    }

    /**
     * The flag keeps the receiver from being registered twice; it is synchronized because both the
     * accept thread and command handling call it.
     */
    public synchronized void registerPowerReceiver() {
        if (!powerReceiverRegistered) {
            if (powerReceiver == null)
                powerReceiver = new PowerDisconnectReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(powerReceiver,intentFilter);
            powerReceiverRegistered = true;
        }
    }

    /**
     * Skips when not registered, since unregisterReceiver throws for a receiver that is not
     * registered.
     */
    public synchronized void unregisterPowerReceiver() {
        if (powerReceiverRegistered) {
            unregisterReceiver(powerReceiver);
            powerReceiverRegistered = false;
        }
    }

    /**
     * Order matters: sizes are computed before the encoder reads currentWidth and currentHeight,
     * and startForeground needs the notification built earlier. Returns at once if a capture is
     * already running.
     */
    private void startScreenCapture(Intent intent) {
        if (capturing) {
            LogUtil.logVerbose("UsbMirrorService","already capture");
            return;
        }

        initDisplayMetrics();
        computeCaptureSize();
        computeMirrorSize();
        startForeground(startId, notification);
        registerPowerReceiver();
        acquireWakeLock(this);
        captureStopped = false;
        capturing = true;
        LogUtil.logVerbose("UsbMirrorService","startScreenCapture");
        screenCapture = new ScreenEncoder(this, intent, currentWidth(), currentHeight(), new ScreenEncoder.FormatProvider() {
            @Override
            public MediaFormat getFormat() {
                // Both init overrides must be nonzero; otherwise quality level 1 from
                // createEncodingFormat applies.
                if (frameRate != 0 && bitRate != 0)
                    return createVideoFormat(bitRate, frameRate, 1);
                else
                return createEncodingFormat(1);
            }
        });

        screenCapture.setSampleListener(new ScreenEncoder.SampleListener() {
            @Override
            public void onSample(byte[] buffer, int offset, int length) {
                try {
                    // Samples arriving after stopScreenCapture are dropped; a failed write is only
                    // logged, so capture keeps running.
                    if (!captureStopped)
                        sendImageToClient(buffer, currentWidth(), currentHeight());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        screenCapture.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                LogUtil.logVerbose("UsbMirrorService","DisplayAdd");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                LogUtil.logVerbose("UsbMirrorService","DisplayChanged");
                Display display = displayManager.getDisplay(displayId);
                // Tears down when the virtual display named SCREENCAST_VIRTUAL turns off; other
                // displays and other state changes are ignored.
                if (display != null && "SCREENCAST_VIRTUAL".equals(display.getName()) && display.getState() == Display.STATE_OFF) {
                    stopForeground(true);
                    onCaptureStopped();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                LogUtil.logVerbose("UsbMirrorService","DisplayRemove");

            }
        });
        screenCapture.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                super.onPaused();
            }

            @Override
            public void onResumed() {
                super.onResumed();
            }

            @Override
            public void onStopped() {
                super.onStopped();
                // A stopped virtual display ends the session through onCaptureStopped.
                onCaptureStopped();
            }
        });
        setEncoderCallback(screenCapture);
        screenCapture.start(this);
    }

    /**
     * Turns each key of obj into key=encoded-value, the first prefixed with "?" and the rest with
     * "&". Keys a and b give "?a=…&b=…" in the object's iteration order, and an empty object
     * yields an empty builder.
     */
    private StringBuilder buildQueryString(JSONObject obj) throws JSONException {
        StringBuilder b = new StringBuilder();
        Iterator iterator =  obj.keys();
        String key;
        boolean first = true;
        while (iterator.hasNext()) {
            key = (String)iterator.next();
            String value = obj.getString(key);
            if (first)
                b.append("?");
            else
                b.append("&");
            b.append(key).append("=").append(JsonEncoder.encode(value));
            first = false;
        }
        return b;
    }
    /**
     * On Android O and later the notification needs a channel, created here with low importance.
     * Both branches add a Stop casting action that sends the stopmirror action to this service.
     */
    private void createNotification() {
        Intent cancelIntent = new Intent(this,UsbMirrorService.class);
        cancelIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        PendingIntent cancelPIntent = PendingIntents.getServicePendingIntent(this,0,cancelIntent,0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.gala_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "ScreenMirrorChannelID";
            String channelName = "Mirror";
            NotificationChannel mChannel = NotificationChannelFactory.create(channelId,channelName, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription("mirroring");
            notificationManager.createNotificationChannel(mChannel);

            Notification.Builder builder = new Notification.Builder(this, "ScreenMirrorChannelID")
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting")
                    .setChannelId(channelId);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop casting",
                    cancelPIntent);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(R.drawable.screen_casting_notification)
                    .setContentTitle("Screen casting");

            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop casting",
                    cancelPIntent);
            notification = builder.build();
        }
    }

    /**
     * Scales the base size through VideoSizeUtils with argument 2; currentWidth and currentHeight
     * use the result when not in portrait.
     */
    private void computeCaptureSize() {
        Size captureSize = VideoSizeUtils.computeScreenSize(this, baseWidth, baseHeight, 2);
        captureWidth = captureSize.getWidth();
        captureHeight = captureSize.getHeight();

    }

    /**
     * Uses 1920x1080 whenever ColorFormat supports full HD, regardless of the high-resolution
     * flag, and passes argument 1; currentWidth and currentHeight use the result in portrait.
     */
    private void computeMirrorSize() {
        int mirrorBaseWidth = baseWidth;
        int mirrorBaseHeight = baseHeight;

        if (ColorFormat.supportsFullHd()) {
            mirrorBaseWidth = 1920;
            mirrorBaseHeight = 1080;
        }
        Size mirrorSize = VideoSizeUtils.computeScreenSize(this, mirrorBaseWidth, mirrorBaseHeight,1);
        mirrorWidth = mirrorSize.getWidth();
        mirrorHeight = mirrorSize.getHeight();
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Leaves the foreground state and removes the notification posted under the stored startId.
        stopForeground(true);
        notificationManager.cancel(startId);
    }

    private void closeConnections() {
        // Always drops the power receiver and wake lock, but touches the sockets only when a
        // server exists.
        unregisterPowerReceiver();
        releaseWakeLock();
        if (eventServer != null) {
            // Synchronized on the service, so a frame write in sendImageToClient never overlaps
            // the close and null of the client socket.
            synchronized (this) {
                if (mirrorClientSocket != null && mirrorClientSocket.isConnected()) {
                    try {
                        mirrorClientSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mirrorClientSocket = null;
                }
            }
            try {
                eventServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            eventServer = null;
        }
    }

    // Little-endian 32-byte header sent ahead of each encoded frame
    private ByteBuffer buildFrameHeader(int width, int height, int size) {
        // Layout: sequence, length, constant fields (an int, four bytes, an int), width, height
        // and payload size, for 32 bytes in total.
        ByteBuffer buf = ByteBuffer.allocate(32);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(nextSequence());
        // Length counts the 24 header bytes after this field plus the payload, so a 1,000-byte
        // frame gives 1,024.
        buf.putInt(size + 8 + 8 + 8);
        buf.putInt(2);
        buf.put((byte) 0);
        buf.put((byte) 16);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.putInt(7);
        buf.putInt(width);
        buf.putInt(height);
        buf.putInt(size);
        return buf;
    }

    /**
     * Creates and acquires a partial wake lock, which keeps the CPU running with the screen off,
     * only when this field is null.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"UsbMirrorService");
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }
    }

    public void sendImageToClient(byte[] buffer, int width, int height) throws IOException {
        synchronized (this) {
            if (mirrorClientSocket != null) {
                // A fresh 16 KiB buffered stream is made for each frame; the flush pushes header
                // and payload out together before the lock is released.
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(mirrorClientSocket.getOutputStream(),16 * 1024);
                ByteBuffer header = buildFrameHeader(width, height, buffer.length);
                bufferedOutputStream.write(header.array());
                bufferedOutputStream.write(buffer);
                bufferedOutputStream.flush();
                LogUtil.logVerbose("UsbMirrorService","sentImageToServer("+mirrorClientSocket.toString()+") done.");
            } else {
                LogUtil.logVerbose("UsbMirrorService","MirrorClientSocket is null.");
            }
        }
    }
    public void setProjectionIntent(Intent intent) {
        projectionIntent = intent;
    }

    /**
     * Does nothing unless capturing. Otherwise it stops and releases the encoder, sets
     * captureStopped so late samples are dropped, then closes the connections.
     */
    public void stopScreenCapture() {
        if (capturing == false)
            return;
        if (screenCapture != null) {
            screenCapture.stop(this);
            screenCapture.release();
            screenCapture = null;
        }
        stopForeground(true);
        captureStopped = true;
        LogUtil.logVerbose("UsbMirrorService","stopScreenCapture");
        closeConnections();
    }

}
