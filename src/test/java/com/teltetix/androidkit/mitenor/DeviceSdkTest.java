/*
 * Runs device_server.py through StandIn for each test, points the SDK's search at this machine,
 * then finds devices through the shared DeviceFinder and drives the authorization, display, audio
 * and media-player APIs against them. Each listener writes a short string into one queue, and the
 * tests assert those strings in arrival order. The server's log is read back to check what reached
 * the device. Every test calls searchThisMachine before find, and each API is connected, used and
 * disconnected inside one StandIn block.
 */
package com.teltetix.androidkit.mitenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.teltetix.androidkit.mitenor.AuthorizationApi.AuthorizationListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.teltetix.ezdisplay.helper.MediaControlReceiver;
import com.teltetix.iezvu.media.MediaPlayListService;
import device.DeviceManager;
import testing.MainLooper;
import testing.StandIn;

/**
 * The device SDK against the stand-in device: discovery through MiteNorSdk's DeviceFinder, then
 * each API of one found device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest {
    /**
     * Query-string fields for device_server.py that the tests assert back: ip, vendor, srcvers,
     * the service value, capability h264 and remote without split screen, passcode 1234, one slot,
     * and the duration that comes back as "duration 3".
     */
    private static final String LIVING_ROOM = "name=Living Room&ip=127.0.0.2&vendor=MiteNor&deviceid=0A1B2C3D&srcvers=2.3.1"
            + "&type=wifi&family=pigeon&service=1ffff&passcode=1234&capability=h264,remote&slots=1&duration=3&speed=4";
    /**
     * A second device with no passcode and a single slot, so one other phone holding that slot
     * leaves none for the app.
     */
    private static final String OFFICE = "name=Office&ip=127.0.0.3&vendor=MiteNor&deviceid=0E0F1011&slots=1";

    /**
     * Shared by every listener in a test; tests take from it in the order the callbacks arrived.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        // Waits up to ten seconds; on timeout it returns "nothing", so an assertEquals names the
        // missing event instead of failing on null.
        String event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    private static String waitForLog(StandIn device, String text) throws Exception {
        // Passes a plain 50 ms sleep as the step between waits; the tests that need the main
        // looper turned pass MainLooper.work(50) instead.
        return device.waitForLog(text, () -> Thread.sleep(50));
    }

    private static Map<String, DeviceInfo> find(String password) throws InterruptedException {
        // A concurrent map, because the finder's callbacks may run on a thread other than the
        // test's; entries are keyed by name, so of two devices with one name only the later is
        // kept.
        final Map<String, DeviceInfo> found = new ConcurrentHashMap<>();
        DeviceFinder finder = MiteNorSdk.getSharedSdk().getDeviceFinder();
        DeviceFinder.Listener listener = new DeviceFinder.Listener() {
            @Override
            public void onDeviceAdded(DeviceFinder target, DeviceInfo deviceInfo) {
                found.put(deviceInfo.getName(), deviceInfo);
            }

            @Override
            public void onDeviceRemoved(DeviceFinder target, DeviceInfo deviceInfo) {
                found.remove(deviceInfo.getName());
            }
        };
        finder.addListener(listener);
        // Null searches for every device; a passcode narrows the search, as the "1234" case in
        // findsDevicesAndUsesTheirApis shows by finding only Living Room.
        if (password == null) {
            finder.search();
        } else {
            finder.search(password);
        }
        // Collection lasts a fixed 1.5 seconds, so a device announced later is missed; the
        // listener is removed afterwards so a later find's map gets no stray entries from this
        // one.
        Thread.sleep(1500);
        finder.stop();
        finder.removeListener(listener);
        return found;
    }

    /** Takes the device's display slot as another phone would. */
    private static Socket takeSlot(String address) throws IOException {
        // The socket stays open after return, so the slot is held until the caller closes it, as
        // the try block in findsDevicesAndUsesTheirApis does.
        Socket other = new Socket(InetAddress.getByName(address), 2425);
        byte[] head = "{\"type\":\"request_display\",\"width\":1280,\"height\":720}".getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(other.getOutputStream());
        // DataOutputStream writes the length as four big-endian bytes, then the head, then a zero
        // int.
        out.writeInt(head.length);
        out.write(head);
        out.writeInt(0);
        out.flush();
        return other;
    }

    private static InputStream jpeg(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90; only its size matters, because the device's log
        // reports width and height and the tests match those.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static void searchThisMachine() {
        Context context = RuntimeEnvironment.getApplication();
        // commit, not apply, writes the address synchronously, so it is stored before the search
        // that follows reads it.
        context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit().putString("device_search_address", "127.0.0.1").commit();
    }

    @Test
    public void findsAndroidReceiversAndShowsOnThem() throws Exception {
        searchThisMachine();
        // Tablet is declared with kind=androidrx and is expected back as AndroidRxInfo; Office is
        // only a second device on the same server.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", "name=Tablet&ip=127.0.0.4&kind=androidrx&deviceid=RX0001", "--device", OFFICE)) {
            Map<String, DeviceInfo> found = find(null);
            DeviceInfo tablet = found.get("Tablet");
            assertTrue(tablet instanceof com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo);
            assertEquals("127.0.0.4", tablet.getIpAddress().getHostAddress());
            assertEquals("RX0001", tablet.getParameter("deviceid"));

            DisplayApi display = new DisplayApiBuilder(MiteNorSdk.getSharedSdk(), tablet).build();
            display.connect();
            display.sendJpegEncodedScreenData(jpeg(32, 24), 0);
            // The log entry for the received picture carries its decoded size, 32 by 24 as sent.
            assertTrue(waitForLog(device, "\"jpeg\"").contains("\"width\": 32, \"height\": 24"));
            display.disconnect();
        }
    }

    /**
     * The phone's own receiver window, started as the system would start the declared service,
     * found and cast to by the app's SDK as another phone's.
     */
    @Test
    public void thePhonesReceiverWindowShowsAndPlaysWhatAnotherPhoneCastsToIt() throws Exception {
        searchThisMachine();
        Context context = RuntimeEnvironment.getApplication();
        // The service is started with the intent StandOutWindow.l builds, then delivered and given
        // 500 ms of main-looper work before the search runs.
        context.startService(wei.mark.standout.StandOutWindow.l(context, com.teltetix.ezscreen.service.AndroidRxWindow.class, 0));
        testing.Services.deliver();
        MainLooper.work(500);
        // The phone advertises itself under the value DeviceUtils reads for that key, so the found
        // map is looked up by that value.
        DeviceInfo phone = find(null).get(app.util.DeviceUtils.getString(context, "com.teltetix.iezvu.schema.schema_uuid"));
        assertTrue(phone instanceof com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo);
        // The window is the last view added to the phone's window manager.
        Object windows = org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        // getViewRootNames lists the roots; the last name is passed to getRootView, and
        // fullscreen_content inside that root is where the polled picture appears.
        String[] names = org.robolectric.util.ReflectionHelpers.callInstanceMethod(windows, "getViewRootNames");
        android.view.View window = org.robolectric.util.ReflectionHelpers.callInstanceMethod(windows, "getRootView",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, names[names.length - 1]));
        android.view.ViewGroup content = window.findViewById(com.teltetix.mitenor.R.id.fullscreen_content);

        DisplayApi display = new DisplayApiBuilder(MiteNorSdk.getSharedSdk(), phone).build();
        display.connect();
        display.sendJpegEncodedScreenData(jpeg(32, 24), 0);
        android.widget.ImageView picture = null;
        // Polls up to 50 times with 100 ms of looper work each, about five seconds, until
        // content's last child is an ImageView; if none comes, picture stays null and the width
        // check fails.
        for (int i = 0; i < 50 && picture == null; i++) {
            MainLooper.work(100);
            android.view.View last = content.getChildAt(content.getChildCount() - 1);
            picture = last instanceof android.widget.ImageView ? (android.widget.ImageView) last : null;
        }
        // Width 32 matches the jpeg sent, and the standby view is hidden while a picture shows.
        assertEquals(32, ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals(android.view.View.GONE, window.findViewById(com.teltetix.mitenor.R.id.standby_place).getVisibility());

        String url = "http://127.0.0.1:9/clip.mp4";
        // Robolectric's shadow player knows this URL as 5000 ms long with no preparation delay, so
        // nothing is fetched, and the 5000 ms is reported as "duration 5".
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayerApi player = new MediaPlayerApiBuilder(MiteNorSdk.getSharedSdk(), phone).setMediaPlayerStateListener(recordingPlayerListener()).build();
        player.connect();
        player.play(context, url, "Clip", 0L, "video/mp4");
        // 2.5 seconds of looper work let the clip reach its first second, so the events are
        // duration, time 0, started, then time 1, in that order.
        MainLooper.work(2500);
        assertEquals("duration 5", next());
        assertEquals("time 0", next());
        assertEquals("started", next());
        assertEquals("time 1", next());
        player.disconnect();
        display.disconnect();
        // After both disconnects the standby view shows again.
        MainLooper.work(500);
        assertEquals(android.view.View.VISIBLE, window.findViewById(com.teltetix.mitenor.R.id.standby_place).getVisibility());
        // Closed, the window stops listening.
        wei.mark.standout.StandOutWindow.d(context, com.teltetix.ezscreen.service.AndroidRxWindow.class, 0);
        testing.Services.deliver();
        MainLooper.work(500);
        // Binding the same port throws if the window still holds it, so this line fails the test
        // unless closing the window released it.
        new java.net.ServerSocket(2425).close();
    }

    private MediaPlayerApi.MediaPlayerStateListener recordingPlayerListener() {
        // Turns each player callback into a short string on the shared queue, for example "stopped
        // REMOTE" from the cause's name or "time 1" from the reported time.
        return new MediaPlayerApi.MediaPlayerStateListener() {
            @Override
            public void mediaPlayerDidStart(MediaPlayerApi api) {
                events.add("started");
            }

            @Override
            public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
                events.add("stopped " + cause);
            }

            @Override
            public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) {
                events.add("failed " + errorCode);
            }

            @Override
            public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {
                events.add("time " + time);
            }

            @Override
            public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {
                events.add("duration " + duration);
            }
        };
    }

    /** Skips the time reports and returns the next other event. */
    private String nextBesidesTime() throws InterruptedException {
        String event;
        // The loop also ends on "nothing" from a timeout, since that does not start with "time",
        // so a missing stop fails the assertion instead of looping forever.
        while ((event = next()).startsWith("time")) {
            // The time runs on to the duration.
        }
        return event;
    }

    @Test
    public void findsAirPlayReceiversAndCastsToThem() throws Exception {
        searchThisMachine();
        // The device's kind, model and duration are set in its query string; the model comes back
        // as the rmodel parameter and the duration as "duration 2".
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", "name=Apple TV&ip=127.0.0.5&kind=airplay&rmodel=AppleTV5,3&duration=2")) {
            DeviceInfo receiver = find(null).get("Apple TV");
            assertTrue(receiver instanceof com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo);
            assertEquals("AppleTV5,3", receiver.getParameter("rmodel"));

            DisplayApi display = new DisplayApiBuilder(MiteNorSdk.getSharedSdk(), receiver).build();
            // For this receiver no connect comes before the picture or the play, unlike the other
            // tests.
            display.sendJpegEncodedScreenData(jpeg(40, 30), 0);
            assertTrue(waitForLog(device, "\"protocol\": \"airplay\", \"bytes\"").contains("\"width\": 40, \"height\": 30"));

            MediaPlayerApi player = new MediaPlayerApiBuilder(MiteNorSdk.getSharedSdk(), receiver).setMediaPlayerStateListener(recordingPlayerListener()).build();
            player.play(RuntimeEnvironment.getApplication(), "http://media.example/song.mp3", "Song", 0L, "audio/mpeg");
            assertEquals("duration 2", next());
            assertEquals("started", next());
            assertEquals("stopped REMOTE", nextBesidesTime());
            // The log records the play with the URL unchanged.
            assertTrue(waitForLog(device, "\"play\", \"protocol\": \"airplay\"").contains("http://media.example/song.mp3"));
        }
    }

    @Test
    public void findsDlnaRenderersAndPlaysOnThem() throws Exception {
        searchThisMachine();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", "name=Speaker&ip=127.0.0.6&kind=dlna&manufacturer=Acme&duration=2")) {
            DeviceInfo renderer = find(null).get("Speaker");
            assertTrue(renderer instanceof com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo);
            assertEquals("Acme", renderer.getVendor());

            MediaPlayerApi player = new MediaPlayerApiBuilder(MiteNorSdk.getSharedSdk(), renderer).setMediaPlayerStateListener(recordingPlayerListener()).build();
            player.connect();
            // The & in both URL and title must survive the trip; the set_uri entry below shows the
            // URL unchanged.
            player.play(RuntimeEnvironment.getApplication(), "http://media.example/a&b.mp4", "A & B", 0L, "video/mp4");
            assertEquals("duration 2", next());
            assertEquals("started", next());
            // increaseVolume returns true, and the device later logs the volume as 55.
            assertTrue(player.increaseVolume());
            assertEquals("stopped REMOTE", nextBesidesTime());
            assertTrue(waitForLog(device, "\"set_uri\"").contains("http://media.example/a&b.mp4"));
            assertTrue(waitForLog(device, "\"volume\"").contains("\"volume\": 55"));
            player.disconnect();
        }
    }

    /**
     * While the playlist service holds a list playing, the phone's volume keys turn the device's
     * volume (a DLNA renderer's; the app's own devices' player has none).
     */
    @Test
    public void volumeKeysTurnThePlayingDevicesVolume() throws Exception {
        searchThisMachine();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", "name=Speaker&ip=127.0.0.6&kind=dlna&manufacturer=Acme&duration=30")) {
            Context context = RuntimeEnvironment.getApplication();
            // The renderer becomes the selected device, and its player is called with its
            // arguments in a different order than MediaPlayerApi.play.
            DeviceManager.getInstance().selectDevice(find(null).get("Speaker"));
            DeviceManager.getInstance().getPlayer().play(context, "http://media.example/song.mp3", null, 0, "Song");
            // Waiting for set_uri with looper work makes the play reach the device before the
            // playlist service exists.
            device.waitForLog("\"set_uri\"", () -> MainLooper.work(50));
            Robolectric.buildService(MediaPlayListService.class).create();
            // The volume-change broadcast goes from previous 5 to new 6, one step up, and should
            // turn the renderer's volume to 55, as increaseVolume does in
            // findsDlnaRenderersAndPlaysOnThem.
            context.sendBroadcast(new Intent(MediaControlReceiver.volumeChangedAction)
                    .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5).putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 6));
            assertTrue(device.waitForLog("\"volume\"", () -> MainLooper.work(50)).contains("\"volume\": 55"));
        }
    }

    @Test
    public void findsGoogleCastReceiversAndPlaysOnThem() throws Exception {
        searchThisMachine();
        // The device's kind, model and duration are set here; md comes back as the vendor.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", "name=Kitchen TV&ip=127.0.0.7&kind=googlecast&md=Chromecast&duration=2&speed=2")) {
            DeviceInfo receiver = find(null).get("Kitchen TV");
            assertTrue(receiver instanceof com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo);
            assertEquals("Chromecast", receiver.getVendor());

            AuthorizationApi authorization = new AuthorizationApiBuilder(MiteNorSdk.getSharedSdk(), receiver).setAuthorizationListener(new AuthorizationListener() {
                @Override
                public void authorizationIsGranted(AuthorizationApi api, int width, int height) {
                    events.add("granted");
                }

                @Override
                public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
                    events.add("denied " + reason);
                }
            }).build();
            authorization.connect();
            // This listener records only "granted", not the size.
            authorization.requestToDisplay(1280, 720);
            assertEquals("granted", next());

            MediaPlayerApi player = new MediaPlayerApiBuilder(MiteNorSdk.getSharedSdk(), receiver).setMediaPlayerStateListener(recordingPlayerListener()).build();
            player.connect();
            player.play(RuntimeEnvironment.getApplication(), "http://media.example/show.mp4", "Show", 0L, "video/mp4");
            // The order asserted is duration, time 0, started, then time reports until the remote
            // stop.
            assertEquals("duration 2", next());
            assertEquals("time 0", next());
            assertEquals("started", next());
            assertEquals("stopped REMOTE", nextBesidesTime());
            assertTrue(waitForLog(device, "\"play\"").contains("http://media.example/show.mp4"));
            player.disconnect();
            authorization.disconnect();
        }
    }

    @Test
    public void findsDevicesAndUsesTheirApis() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        searchThisMachine();
        int controlPort = StandIn.freePort();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(controlPort), "--device", LIVING_ROOM, "--device", OFFICE)) {
            Map<String, DeviceInfo> found = find(null);
            // Both declared devices are found; each field below comes from LIVING_ROOM's query
            // string, and the service value shows up under the key mitenor.service.android.
            assertEquals(2, found.size());
            DeviceInfo livingRoom = found.get("Living Room");
            assertEquals("127.0.0.2", livingRoom.getIpAddress().getHostAddress());
            assertEquals("MiteNor", livingRoom.getVendor());
            assertEquals("1ffff", livingRoom.getParameter("mitenor.service.android"));
            assertEquals("2.3.1", livingRoom.getParameter("srcvers"));
            // capability=h264,remote gives the two supports; split screen is not in it, so that
            // one is false.
            assertTrue(livingRoom.supportH264Streaming() && livingRoom.supportsRemoteControl() && !livingRoom.supportsSplitScreen());
            // A passcode finds only its own device.
            assertEquals(List.of("Living Room"), List.copyOf(find("1234").keySet()));

            MiteNorSdk sdk = MiteNorSdk.getSharedSdk();
            AuthorizationListener authorizationListener = new AuthorizationListener() {
                @Override
                public void authorizationIsGranted(AuthorizationApi api, int width, int height) {
                    events.add("granted " + width + " " + height);
                }

                @Override
                public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
                    events.add("denied " + reason);
                }
            };
            AuthorizationApi authorization = new AuthorizationApiBuilder(sdk, livingRoom).setAuthorizationListener(authorizationListener).build();
            authorization.connect();
            authorization.requestToDisplay(1280, 720);
            // The grant gives the phone's place: slot 1 of 1.
            assertEquals("granted 1 1", next());

            // Each display callback becomes a queue string; only "remote stop" is asserted below.
            DisplayApi display = new DisplayApiBuilder(sdk, livingRoom).setDisplayListener(new DisplayApi.DisplayListener() {
                @Override
                public void positionDidChange(DisplayApi api, int current, int max) {
                    events.add("position " + current + " " + max);
                }

                @Override
                public void remoteRequestToStartDisplaying(DisplayApi api, int width, int height) {
                    events.add("remote start " + width + "x" + height);
                }

                @Override
                public void remoteRequestToStopDisplaying(DisplayApi api) {
                    events.add("remote stop");
                }

                @Override
                public void remoteRequestToDisconnect(DisplayApi api) {
                    events.add("remote disconnect");
                }

                @Override
                public void roleDidChange(DisplayApi api, DisplayApi.Role role) {
                    events.add("role " + role);
                }
            }).build();
            display.connect();
            display.startDisplaying();
            display.sendJpegEncodedScreenData(jpeg(64, 48), 0);
            assertTrue(waitForLog(device, "\"jpeg\"").contains("\"width\": 64, \"height\": 48"));

            AudioApi audio = new AudioApiBuilder(sdk, livingRoom).build();
            audio.connect();
            // 300 zero bytes are sent with length 300, and the device's log reports that byte
            // count.
            audio.sendAudioEncodedData(new ByteArrayInputStream(new byte[300]), 300, 7);
            assertTrue(waitForLog(device, "\"audio\"").contains("\"bytes\": 300"));

            // A POST to the device's /remote/stop makes it ask the phone to stop displaying, which
            // arrives as the listener's "remote stop".
            HttpURLConnection remote = (HttpURLConnection) new URL("http://127.0.0.2:" + controlPort + "/remote/stop").openConnection();
            remote.setRequestMethod("POST");
            assertEquals(200, remote.getResponseCode());
            assertEquals("remote stop", next());

            MediaPlayerApi player = (MediaPlayerApi) new MediaPlayerApiBuilder(sdk, livingRoom).setMediaPlayerStateListener(recordingPlayerListener()).build();
            player.connect();
            assertTrue(player.play(context, "http://media.example/clip.mp4", "Clip", 0L, "video/mp4"));
            assertTrue(waitForLog(device, "\"play\"").contains("http://media.example/clip.mp4"));
            // duration=3 in LIVING_ROOM gives "duration 3"; here the first time report is 1 and
            // comes before started.
            assertEquals("duration 3", next());
            assertEquals("time 1", next());
            assertEquals("started", next());
            assertEquals("stopped REMOTE", nextBesidesTime());
            // After the remote stop the player's own state is STOPPED too.
            assertEquals(MediaPlayerApi.State.STOPPED, player.getState());

            // Another phone holds the Office's only slot: the app is denied.
            DeviceInfo office = found.get("Office");
            try (Socket other = takeSlot("127.0.0.3")) {
                // Waiting for the device to log the other phone's display as allowed makes sure
                // the slot is taken before the app asks.
                waitForLog(device, "{\"device\": \"Office\", \"event\": \"display\", \"allowed\": true");
                AuthorizationApi denied = new AuthorizationApiBuilder(sdk, office).setAuthorizationListener(authorizationListener).build();
                denied.connect();
                denied.requestToDisplay(1280, 720);
                // Office has slots=1, so with that slot held the reason is FULLY_OCCUPIED.
                assertEquals("denied FULLY_OCCUPIED", next());
                denied.disconnect();
            }
            // Each API is disconnected before the StandIn block ends.
            player.disconnect();
            audio.disconnect();
            display.disconnect();
            authorization.disconnect();
        }
    }
}
