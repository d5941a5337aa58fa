package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.work;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.teltetix.mitenor.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.fragment.app.DialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import app.util2.StreamingHelper;
import app.script.JavaScriptHelper;
import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import com.teltetix.ezdisplay.service.MediaPlayerWindow;
import com.teltetix.iezvu.MiracastFragment;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.wifiap.WifiApDialogFragment;
import com.teltetix.iezvu.video.VideoSelectActivity;
import com.teltetix.iezvu.music.FullPageMediaPlayerFragment;
import com.teltetix.iezvu.music.MusicActivity;
import com.teltetix.iezvu.music.activity.CreatePlaylist;
import device.DeviceManager;
import connection.ConnectionManager;
import testing.AsyncQueryShadow;
import testing.Cameras;
import wei.mark.standout.StandOutWindow;
import testing.MediaStoreStandIn;
import testing.Microphone;
import testing.ScreenEncoderShadow;
import testing.ScreenProjection;
import testing.Services;
import testing.StandIn;

/**
 * The hub as the start screen opens it, against the stand-in device playing two devices of the
 * app's vendor and one of another.
 */
@RunWith(RobolectricTestRunner.class)
public class IEzVuActivityTest {
    private static final String LIVING_ROOM = "name=Living Room&ip=127.0.0.2&vendor=MiteNor&deviceid=0A1B2C3D&service=a1ffff&capability=h264,remote";
    private static final String OFFICE = "name=Office&ip=127.0.0.3&vendor=MiteNor&deviceid=0E0F1011&capability=remote";
    /**
     * Differs from the other two only in its vendor value, name, ip and id, so the first test can
     * assert that the connect list filters rows by vendor.
     */
    private static final String OTHER = "name=Other&ip=127.0.0.4&vendor=Acme&deviceid=0E0F1099&capability=remote";

    /**
     * Depth-first, pre-order walk that appends the text of each visible TextView, which includes
     * buttons and switches. Only the TextView itself is checked for visibility; children of a
     * hidden ViewGroup are still visited. It returns the list it was given, so callers pass a
     * fresh ArrayList and use the result inline.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Each poll of the device's log first pumps the main looper for 50 ms, so the app's callbacks
     * keep running while the test waits. The matching log line is returned, and callers often
     * parse it as JSON.
     */
    private static String waitForLog(StandIn device, String text) throws Exception {
        return device.waitForLog(text, () -> work(50));
    }

    /**
     * The hub that start made last, to turn it (make it again) as the system does.
     */
    private static org.robolectric.android.controller.ActivityController<IEzVuActivity> started;

    /**
     * Mode 0 is the normal start; the offline test passes 2. setup() takes the activity through
     * create, start, resume and visible. Each call overwrites started, so a later recreate acts on
     * the most recently started hub.
     */
    private static IEzVuActivity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IEzVuActivity.class)
                .putExtra("com.teltetix.iezvu.mode_selection", mode);
        started = Robolectric.buildActivity(IEzVuActivity.class, intent).setup();
        return started.get();
    }

    /**
     * Looks up the list inside the connect fragment's dialog, so the dialog must already be
     * created and showing.
     */
    private static void pick(IEzVuActivity hub, String name) throws InterruptedException {
        choose(hub.getConnectFragment().getDialog().findViewById(R.id.app_listview), name);
    }

    /**
     * Waits up to 50 × 100 ms = 5 s for the list to lay out any row, then clicks the first
     * laid-out row where one TextView's whole text equals name. A substring does not count:
     * "Living" would not match "Living Room". If no row matches, it fails with an AssertionError
     * naming the missing entry.
     */
    private static void choose(ListView list, String name) throws InterruptedException {
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
            work(100);
        }
        for (int i = 0; i < list.getCount(); i++) {
            if (texts(list.getChildAt(i), new ArrayList<>()).contains(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not in the list");
    }

    /**
     * Each test is a new start of the app, whose process begins unconnected.
     */
    @Before
    public void searchThisMachine() {
        // Reset by hand because the connection state is a static field that outlives one test's
        // activity; the firmware test also resets it before reopening the connect list.
        DeviceActivity.connectionStateCode = 0;
        // A new process has no media to resume (the demo device's own player can't load here).
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(DeviceManager.getInstance().getApiManager(), "resetStateStack");
        // Nor pictures downloaded (another test's server may have had the same port).
        ((java.util.Set<?>) org.robolectric.util.ReflectionHelpers.getStaticField(app.util.ImageDownloadTask.class, "downloaded")).clear();
        // The demo device becomes the selected device, which is why the first test expects the
        // hub's name to return to the demo's after the real device disappears.
        DeviceManager.getInstance().selectDevice(DemoDeviceInfo.getInstance());
        RuntimeEnvironment.getApplication().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                .putString("device_search_address", "127.0.0.1").commit();
    }

    /**
     * What the Living Room device's remote control sends it (a path of its control port).
     */
    private static void remote(int control, String path) throws Exception {
        HttpURLConnection sent = (HttpURLConnection) new URL("http://127.0.0.2:" + control + path).openConnection();
        sent.setRequestMethod("POST");
        sent.setDoOutput(true);
        sent.getOutputStream().close();
        assertEquals(200, sent.getResponseCode());
    }

    /**
     * The 2 s of looper work give the app time to receive the request and show its prompt, which
     * the caller then reads as the latest dialog.
     */
    private static void askToDisplay(int control) throws Exception {
        remote(control, "/remote/request_stream?from=Guest");
        work(2000);
    }

    private static Context useServer(int port) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", "http://127.0.0.1:" + port).commit();
        return context;
    }

    /**
     * Fetches the raw bytes the maker server serves at a path, so they can be compared byte for
     * byte with files the app saved.
     */
    private static byte[] served(int port, String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The visible labels of the hub's service grid. The list is empty once no device is connected.
     */
    private static List<String> tiles(IEzVuActivity hub) {
        return texts(hub.findViewById(R.id.hub_services), new ArrayList<>());
    }

    @Test
    public void listsTheVendorsDevicesConnectsAnswersHostRequestsAndReturnsToTheListWhenTheDeviceGoes() throws Exception {
        int control = StandIn.freePort();
        IEzVuActivity hub;
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control),
                "--device", LIVING_ROOM, "--device", OFFICE, "--device", OTHER)) {
            hub = start(0);
            work(4000);
            List<String> rows = texts(hub.getConnectFragment().getDialog().getWindow().getDecorView(), new ArrayList<>());
            // The demo row is always listed first; the two same-vendor devices follow once 4 s of
            // discovery have passed.
            assertTrue(rows.contains("MiteNorDemo") && rows.contains("Living Room") && rows.contains("Office"));
            assertFalse(rows.contains("Other"));

            pick(hub, "Living Room");
            work(3000);
            assertTrue(tiles(hub).contains("Photo") && tiles(hub).contains("Settings") && tiles(hub).contains("Air control"));

            // Another phone asks the host to display; each answer of the prompt goes back to the device.
            askToDisplay(control);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // waitForLog returns the first line that matches, so the first answer is checked for
            // "deny" by finding the "answered" line. The second wait keys on "allow" instead,
            // because searching for "answered" again would return the first line.
            assertTrue(waitForLog(device, "\"answered\"").contains("\"deny\""));
            askToDisplay(control);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The allow line must also carry "answered", which shows it is the device's record of
            // the prompt's answer.
            assertTrue(waitForLog(device, "\"allow\"").contains("\"answered\""));
        }
        work(3000);
        assertTrue(tiles(hub).isEmpty());
        assertTrue(hub.getConnectFragment().getDialog().isShowing());
        assertEquals(DemoDeviceInfo.getInstance().getName(), ((TextView) hub.findViewById(R.id.hub_device_name)).getText().toString());
    }

    /**
     * How many lines of the stand-in's log hold all these texts.
     */
    private static long logged(StandIn device, String... texts) throws Exception {
        // Reads the whole log on every call, so a test can count lines before and after an action.
        // When no texts are given, allMatch on an empty array is true and every line is counted.
        return Files.readAllLines(device.log.toPath()).stream()
                .filter(line -> Arrays.stream(texts).allMatch(line::contains)).count();
    }

    @Test
    public void theNextStartConnectsTheLastDeviceAgain() throws Exception {
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", LIVING_ROOM, "--device", OFFICE)) {
            IEzVuActivity first = start(0);
            work(4000);
            pick(first, "Office");
            work(2000);
            first.finish();
            // The app's process ends, and its connection with it.
            DeviceManager.getInstance().disconnect();
            // The @Before method is called by hand to give the second start a fresh process state.
            // Only the remembered device choice carries over.
            searchThisMachine();
            // Counting the "open" lines that name Office before the second start lets the next
            // assertion require exactly one new open, not just at least one.
            long opened = logged(device, "\"Office\"", "\"open\"");

            IEzVuActivity next = start(0);
            work(5000);
            assertEquals(opened + 1, logged(device, "\"Office\"", "\"open\""));
            assertEquals("Office", ((TextView) next.findViewById(R.id.hub_device_name)).getText().toString());
            // The connect fragment may not exist at all after an automatic reconnect, so null
            // counts the same as a hidden dialog.
            assertFalse(next.getConnectFragment() != null && next.getConnectFragment().getDialog().isShowing());
        }
        // Without the last device, the list stays for a pick.
        DeviceManager.getInstance().disconnect();
        searchThisMachine();
        IEzVuActivity alone = start(0);
        work(3000);
        assertTrue(alone.getConnectFragment().getDialog().isShowing());
    }

    /**
     * The Wi-Fi switch row and the scanned device network appear only because the find_wifi_ap
     * preference is set true before the hub starts.
     */
    @Test
    public void theListsWifiSwitchListsTheDevicesNetworksWhereThePreferenceAllows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("find_wifi_ap", true).commit();
        // Both location permissions are granted so the app is allowed to read the stubbed scan
        // results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.net.wifi.ScanResult hotspot = new android.net.wifi.ScanResult();
        // The SSID is the vendor string and LIVING_ROOM's device id joined by '#'. It is the only
        // scan result set on the shadow WifiManager.
        hotspot.SSID = "MiteNor#0A1B2C3D";
        shadowOf((android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(hotspot));
        IEzVuActivity hub = start(0);
        work(3000);
        // The switch's row follows the demo row (no device is found here); the device's network that the scan finds is below it.
        ListView list = hub.getConnectFragment().getDialog().findViewById(R.id.app_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter instead of being read from laid-out children,
            // so rows not yet laid out are counted too. The exact order is then asserted.
            rows.addAll(texts(list.getAdapter().getView(i, null, list), new ArrayList<>()));
        }
        assertEquals(Arrays.asList("MiteNorDemo", context.getString(R.string.pref_find_wifi_ap), "MiteNor#0A1B2C3D"), rows);
    }

    /**
     * One connect to a device reporting firmware 2.3.1 leads to several outcomes, each checked in
     * turn: a report upload, a standby image, a DLNA catalogue, a script, an HDCP setting, and
     * finally the standby picture sent to the device.
     */
    @Test
    public void connectingSendsThePhoneReportAndKeepsTheServersStandbyImageAndDlnaApps() throws Exception {
        int port = StandIn.freePort();
        try (StandIn maker = StandIn.makerServer(port);
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM + "&srcvers=2.3.1")) {
            Context context = useServer(port);
            IEzVuActivity hub = start(0);
            work(4000);
            pick(hub, "Living Room");

            String upload = waitForLog(device, "\"upload\"");
            String report = new String(Files.readAllBytes(new File(new JSONObject(upload).getString("file")).toPath()));
            assertTrue(report.contains("\"schema_version\":3") && report.contains("\"mac_address\":\"02:00:7f:00:00:01\""));

            String kept = null;
            // Polls up to 100 × 100 ms = 10 s for the path of the kept standby image. Its
            // preference key ends with the device's name, here "Living Room".
            for (int i = 0; i < 100 && kept == null; i++) {
                work(100);
                kept = context.getSharedPreferences("adverImage", Context.MODE_PRIVATE)
                        .getString("com.teltetix.remote.WifiDisplayFragment.standByImageResID_Living Room", null);
            }
            byte[] served = served(port, "/images/standby_MiteNor.png");
            // The file the app kept must match the maker server's image byte for byte.
            assertArrayEquals(served, Files.readAllBytes(new File(kept).toPath()));

            // The DLNA app catalogue for the device's firmware is kept.
            String catalogue = context.getSharedPreferences("dlna_support_list", Context.MODE_PRIVATE).getString("dlna_support_list", "{}");
            // The catalogue is a JSON object keyed by firmware version. "2.3.1" matches the
            // srcvers appended above, and the first entry's package name is checked.
            assertEquals("com.example.dlnaplayer", new JSONObject(catalogue).getJSONArray("2.3.1").getJSONObject(0).getString("package_name"));

            // The server's newer script for the web pages and its Miracast list for the device are kept.
            String script = null;
            // The script arrives asynchronously, so the test polls for up to 10 s until the
            // preference is set.
            for (int i = 0; i < 100 && script == null; i++) {
                work(100);
                script = context.getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE).getString("AiurScript", null);
            }
            assertTrue(script.startsWith("// AM_JAVASCRIPT_VERSION: 1.0.0;"));
            // The HDCP setting read back through MiracastFragment is checked against "enable".
            assertEquals("enable", MiracastFragment.getHdcpSetting(context));

            // The device's standby picture is then the server's.
            StreamingHelper.startStandbyImage(hub);
            File shown = new File(device.log.getPath() + ".0A1B2C3D.jpg");
            for (int i = 0; i < 100 && !shown.exists(); i++) {
                work(100);
            }
            // Byte equality with the served image shows the standby picture reached the device
            // unchanged.
            assertArrayEquals(served, Files.readAllBytes(shown.toPath()));
        }
    }

    /**
     * The versions differ only in their middle part: 1.9.0 is kept and 1.10.0 is offered. Compared
     * as text, "1.9.0" sorts after "1.10.0" because '9' > '1'. Replacement therefore shows that
     * the parts are compared as numbers (10 > 9).
     */
    @Test
    public void aNewerScriptWhoseVersionHasALongerPartReplacesTheKeptOne() throws Exception {
        int port = StandIn.freePort();
        try (StandIn maker = StandIn.makerServer(port, "--script-version", "1.10.0");
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM)) {
            Context context = useServer(port);
            new JavaScriptHelper().saveAiurScript(context, "// AM_JAVASCRIPT_VERSION: 1.9.0;\n");
            IEzVuActivity hub = start(0);
            work(4000);
            pick(hub, "Living Room");
            String script = "";
            // Polls up to 10 s, until the kept script mentions 1.10.0.
            for (int i = 0; i < 100 && !script.contains("1.10.0"); i++) {
                work(100);
                script = context.getSharedPreferences("AiurPrefs", Context.MODE_PRIVATE).getString("AiurScript", "");
            }
            assertTrue(script.startsWith("// AM_JAVASCRIPT_VERSION: 1.10.0;"));
        }
    }

    @Test
    public void connectingOffersANewerFirmwareAndKeepsTheDevicesTheme() throws Exception {
        int port = StandIn.freePort();
        // Kitchen reuses OFFICE's ip and id but already runs 2.4.0, the same firmware the maker
        // server offers, so connecting to it must not prompt an update.
        String current = "name=Kitchen&ip=127.0.0.3&vendor=MiteNor&deviceid=0E0F1011&srcvers=2.4.0&capability=remote";
        try (StandIn maker = StandIn.makerServer(port, "--firmware", "2.4.0");
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                     "--device", LIVING_ROOM + "&srcvers=2.3.1", "--device", current)) {
            Context context = useServer(port);
            IEzVuActivity hub = start(0);
            work(4000);
            pick(hub, "Kitchen");
            work(3000);
            Dialog shown = ShadowDialog.getLatestDialog();
            // Passes unless the latest dialog is a showing alert whose text mentions 2.4.0.
            assertFalse(shown instanceof AlertDialog && shown.isShowing()
                    && texts(shown.getWindow().getDecorView(), new ArrayList<>()).toString().contains("2.4.0"));

            // The state code is reset and the connect list reopened so the same hub can switch to
            // Living Room, which runs 2.3.1 and so is one version behind.
            DeviceActivity.connectionStateCode = 0;
            hub.showHostRequestFragment(true);
            work(2000);
            pick(hub, "Living Room");
            work(3000);
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = texts(offer.getWindow().getDecorView(), new ArrayList<>()).toString();
            // The offer names both the device's current firmware and the newer one.
            assertTrue(message.contains("2.3.1") && message.contains("2.4.0"));
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The accepted firmware is saved in the app's files directory under firmware/, named
            // by the vendor string and the version. The test polls up to 10 s for the file.
            File firmware = new File(context.getFilesDir(), "firmware/MiteNor-2.4.0.bin");
            for (int i = 0; i < 100 && !firmware.exists(); i++) {
                work(100);
            }
            byte[] served = served(port, "/firmware/MiteNor-2.4.0.bin");
            work(500);
            assertArrayEquals(served, Files.readAllBytes(firmware.toPath()));

            // The device's theme is kept by the app's provider, its pictures in the cache.
            String theme = null;
            for (int i = 0; i < 100 && theme == null; i++) {
                work(100);
                // The theme is read through the ConnectionManager singleton; the test polls up to
                // 10 s until it is set.
                theme = ConnectionManager.getInstance().getThemeData();
            }
            assertTrue(new JSONObject(theme).getJSONObject("app_functions").has("photo"));
            // The theme's photo function must have both a JSON entry and a cached picture under
            // theme/.
            assertTrue(new File(context.getCacheDir(), "theme/photo.png").exists());
        }
    }

    /**
     * Builds each tile through the grid's adapter and clicks by position, so a tile need not be
     * laid out to be found. Fails if no tile carries the label.
     */
    private static void tapTile(IEzVuActivity hub, String name) {
        GridView grid = hub.findViewById(R.id.hub_services);
        for (int position = 0; position < grid.getCount(); position++) {
            View tile = grid.getAdapter().getView(position, null, grid);
            if (texts(tile, new ArrayList<>()).contains(name)) {
                grid.performItemClick(tile, position, position);
                return;
            }
        }
        throw new AssertionError(name + " is not a tile");
    }

    /**
     * Cast, Living Room, and its tile of this name.
     */
    private static IEzVuActivity openLivingRoomTile(String tile) throws Exception {
        // 4 s of work for discovery and 3 s for the connection, before the hub has its tiles.
        IEzVuActivity hub = start(0);
        work(4000);
        pick(hub, "Living Room");
        work(3000);
        tapTile(hub, tile);
        return hub;
    }

    /**
     * Depth-first, pre-order search that returns the first GridView in the tree, or null if there
     * is none.
     */
    private static GridView firstGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = firstGrid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives the phone a picture (a square made by the pictures stand-in).
     */
    private static void givePicture(String name) throws Exception {
        // The lower-cased name is used as the temp-file prefix. Names such as "Beach" meet
        // createTempFile's minimum prefix length of three characters.
        File picture = File.createTempFile(name.toLowerCase(), ".png");
        // A python3 helper writes the picture from a name and the size 200. A non-zero exit fails
        // the test before any media is registered.
        assertEquals(0, new ProcessBuilder("python3", "stubs/pictures.py", name, "200", picture.getPath()).start().waitFor());
        MediaStoreStandIn.give(picture);
    }

    /**
     * Cast, Living Room, the Photo tile, and the gallery's first picture.
     */
    private static IEzVuActivity openFirstPicture() throws Exception {
        IEzVuActivity hub = openLivingRoomTile("Photo");
        work(2000);
        // The gallery grid is found under the hub's function container, and its first laid-out
        // child is opened.
        GridView gallery = firstGrid(hub.findViewById(R.id.hub_function_container));
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        return hub;
    }

    /**
     * The device's first log line that holds the text, while the phone draws its screen (the
     * photo's viewer goes to the device as the phone draws it, and Robolectric draws no frames by
     * itself).
     */
    private static String drawUntilLogged(StandIn device, IEzVuActivity hub, String text) throws Exception {
        // Robolectric draws no frames by itself, so each poll renders the decor view into a fresh
        // ARGB bitmap the size of the window, which runs the app's drawing path, and then pumps
        // the looper for 200 ms.
        View screen = hub.getWindow().getDecorView();
        return device.waitForLog(text, () -> {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            work(200);
        });
    }

    @Test
    public void aPictureOfThePhonePickedInThePhotoTileShowsOnTheDeviceAndTheSlideshowTurnsThePages() throws Exception {
        givePicture("Beach");
        givePicture("Forest");
        // A device that takes pictures (JPEG), not H.264.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM.replace("h264,", ""))) {
            IEzVuActivity hub = openFirstPicture();
            work(3000);
            JSONObject shown = new JSONObject(drawUntilLogged(device, hub, "\"jpeg\""));
            // The width the device logs equals the capture view's on-screen width, so the picture
            // is sent at the view's size.
            assertEquals(hub.findViewById(R.id.capture_view).getWidth(), shown.getInt("width"));

            // The slideshow turns to the next picture every 5 seconds, and after the last to the first.
            androidx.viewpager.widget.ViewPager pager = hub.findViewById(R.id.pager);
            // The pager starts on the first of the two pictures.
            assertEquals(0, pager.getCurrentItem());
            // 5.5 s is slightly more than one 5 s turn, giving a margin for the timer. The next 5
            // s wrap from page 1 back to 0, because only two pictures exist.
            shadowOf(hub).clickMenuItem(R.id.menu_slide);
            work(5500);
            assertEquals(1, pager.getCurrentItem());
            work(5000);
            assertEquals(0, pager.getCurrentItem());
        }
    }

    /**
     * The other phone's open socket holds the device's only place, so the picture request is
     * refused.
     */
    @Test
    public void aDeviceWhosePlaceIsTakenDeniesThePictureAndTheAppSaysSo() throws Exception {
        givePicture("Beach");
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM.replace("h264,", ""));
             Socket other = anotherPhone()) {
            IEzVuActivity hub = openFirstPicture();
            drawUntilLogged(device, hub, "FULLY_OCCUPIED");
            work(500);
            // The refusal dialog is found by a tag equal to its title string. Its message comes
            // from the fragment's arguments.
            android.app.DialogFragment denied = (android.app.DialogFragment) hub.getFragmentManager().findFragmentByTag(hub.getString(R.string.title_request_denied));
            assertEquals(hub.getString(R.string.message_request_denied), denied.getArguments().getString("message"));
        }
    }

    /**
     * Cast, Living Room, the Screen mirroring tile, and the user's consent to the recording.
     */
    private static IEzVuActivity mirrorLivingRoom() throws Exception {
        // The first delivery runs the services the tile started. The projection prompt is then
        // taken from the next started activity and consented to, and a second delivery lets the
        // services act on the consent.
        IEzVuActivity hub = openLivingRoomTile("Screen mirroring");
        work(500);
        Services.deliver();
        work(2000);
        ScreenProjection.consentTo(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Services.deliver();
        return hub;
    }

    /**
     * The whole mirroring cycle runs here: the device grants the display, the screen is recorded
     * and sent as H.264, the sound delay is adjusted, the device stops the stream, and the user
     * stops the recording.
     */
    @Test
    @Config(shadows = ScreenEncoderShadow.class)
    public void theMirroringTileAsksTheDeviceAndThePhonesUserThenMirrorsTheScreen() throws Exception {
        ScreenProjection.install();
        int control = StandIn.freePort();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control), "--device", LIVING_ROOM)) {
            IEzVuActivity hub = mirrorLivingRoom();
            work(1000);
            // The device granted the display, and the screen is recorded into the virtual display
            // while the notification offers Stop and the sound's delay.
            assertTrue(waitForLog(device, "\"display\"").contains("\"allowed\": true"));
            DisplayManager displays = (DisplayManager) hub.getSystemService(Context.DISPLAY_SERVICE);
            // The recording's virtual display is found by its name, SCREENCAST_VIRTUAL.
            assertTrue(Arrays.stream(displays.getDisplays()).anyMatch(display -> "SCREENCAST_VIRTUAL".equals(display.getName())));
            // (The connect's script check may have posted its developers' notification before.)
            Notification shown = shadowOf((NotificationManager) hub.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                    .stream().filter(notification -> notification.actions != null).findFirst().get();
            // Later steps press actions by index (0 Stop, 2 Sound later), so this order is
            // asserted first.
            assertEquals(Arrays.asList("Stop casting", "Sound earlier", "Sound later"),
                    Arrays.stream(shown.actions).map(action -> action.title.toString()).collect(Collectors.toList()));
            // The screen goes to the device as H.264 while the phone draws it.
            View screen = hub.getWindow().getDecorView();
            // ScreenProjection.show feeds the current screen into the projection on each poll,
            // until the device logs an H.264 frame.
            String frame = device.waitForLog("\"h264\"", () -> {
                ScreenProjection.show(screen);
                work(200);
            });
            // The device's stream decodes to the phone's upright screen.
            byte[] stream = Files.readAllBytes(new File(device.log.getPath() + ".0A1B2C3D.h264").toPath());
            // Only the first frame's bytes, a count taken from the log line, are decoded. A
            // taller-than-wide picture shows the portrait orientation was kept.
            Picture first = new H264Decoder().decodeFrame(ByteBuffer.wrap(stream, 0, new JSONObject(frame).getInt("bytes")),
                    Picture.create(1920, 1088, ColorSpace.YUV420J).getData());
            assertTrue(first.getHeight() > first.getWidth());

            // Index 2 is "Sound later". The device must log an audio latency change of +1.
            shown.actions[2].actionIntent.send();
            Services.deliver();
            assertTrue(waitForLog(device, "\"audio_latency\"").contains("\"delta\": 1"));

            // The device stops showing this phone (another took its place): the user is told.
            remote(control, "/remote/stop");
            // A stop sent through the device's remote path makes the hub show its
            // pausedByProjectorAlert dialog.
            work(1000);
            assertTrue(((android.app.DialogFragment) hub.getFragmentManager().findFragmentByTag("pausedByProjectorAlert")).getDialog().isShowing());

            // The notification's Stop ends the recording.
            shown.actions[0].actionIntent.send();
            // Index 0 is "Stop casting". After delivery, the virtual display must be gone.
            Services.deliver();
            work(500);
            assertFalse(Arrays.stream(displays.getDisplays()).anyMatch(display -> "SCREENCAST_VIRTUAL".equals(display.getName())));
            // It stays stopped: the user was asked once.
            Services.deliver();
            // No activity is started by the extra delivery, so the projection prompt is not shown
            // a second time.
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /**
     * Both the screen encoder and the microphone are shadows. Once recording starts, the settings
     * dialog's switch turns the phone's sound on and off.
     */
    @Test
    @Config(shadows = {ScreenEncoderShadow.class, Microphone.class})
    public void theMirroringSettingsMicrophoneSendsThePhonesSound() throws Exception {
        ScreenProjection.install();
        // RECORD_AUDIO is granted so the microphone switch can start capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // A device that takes the phone's sound.
        int control = StandIn.freePort();
        // Prefixing aaceld to the capability list makes this device accept the phone's sound.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control), "--device", LIVING_ROOM.replace("capability=", "capability=aaceld,"))) {
            IEzVuActivity hub = mirrorLivingRoom();
            // Once the screen is recorded, the microphone's switch can be turned on.
            ScreenProjection.show(hub.getWindow().getDecorView());
            // 500 ms of work after the screen is shown let the recording begin, which is what
            // enables the switch.
            work(500);
            // The settings dialog is found by the tag screencast_config in the support fragment
            // manager.
            View settings = ((DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("screencast_config")).getDialog().getWindow().getDecorView();
            Switch mic = settings.findViewById(R.id.sw_mic);
            assertTrue(mic.isEnabled());
            mic.performClick();
            Services.deliver();
            // The first audio message logged must be AAC.
            assertTrue(waitForLog(device, "\"audio\"").contains("\"aac\""));

            // Off, the microphone sends no more; the device's disconnect ends the recording.
            mic.performClick();
            // The second click turns the microphone off again.
            Services.deliver();
            work(500);
            // An equal count of audio lines before and after one more second shows nothing more is
            // sent.
            long sent = logged(device, "\"audio\"");
            work(1000);
            assertEquals(sent, logged(device, "\"audio\""));
            HttpURLConnection disconnect = (HttpURLConnection) new URL("http://127.0.0.2:" + control + "/remote/disconnect").openConnection();
            disconnect.setRequestMethod("POST");
            assertEquals(200, disconnect.getResponseCode());
            work(1000);
            DisplayManager displays = (DisplayManager) hub.getSystemService(Context.DISPLAY_SERVICE);
            assertFalse(Arrays.stream(displays.getDisplays()).anyMatch(display -> "SCREENCAST_VIRTUAL".equals(display.getName())));
        }
    }

    /**
     * Another phone's session, which takes one of the device's places on its screen.
     */
    private static Socket anotherPhone() throws Exception {
        // Connects to the Living Room address on port 2425. The caller keeps the socket open in
        // its try block, so the place stays taken until the test ends.
        Socket socket = new Socket("127.0.0.2", 2425);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] head = "{\"type\": \"request_display\", \"width\": 0, \"height\": 0}".getBytes();
        // Each message is a 4-byte big-endian length followed by a JSON head, then a second length
        // that is 0 for an empty body.
        out.writeInt(head.length);
        out.write(head);
        out.writeInt(0);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The answer comes back in the same framing: a length-prefixed head, then a
        // length-prefixed body that is read and discarded.
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        in.readFully(new byte[in.readInt()]);
        // The other session must be allowed before it counts as holding a place.
        assertTrue(new String(answer).contains("\"allow\": true"));
        return socket;
    }

    /**
     * Robolectric only records the intent the tile starts, so the split-screen activity is built
     * and set up from that intent.
     */
    private static SplitScreenActivity openSplitScreen(IEzVuActivity hub) throws Exception {
        pick(hub, "Living Room");
        work(3000);
        tapTile(hub, "Split screen");
        SplitScreenActivity split = Robolectric.buildActivity(SplitScreenActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        work(2000);
        return split;
    }

    /**
     * With slots=2 and the other phone already holding the first place, this phone gets the second
     * one. The 2_2 button is highlighted by its background resource. The 2_1 layout then goes to
     * the device as width 2, height 1.
     */
    @Test
    public void splitScreenTakesThePlaceThatTheDeviceGivesBesideAnotherPhone() throws Exception {
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM + "&slots=2");
             Socket other = anotherPhone()) {
            IEzVuActivity hub = start(0);
            work(4000);
            // The hub is started and given 4 s of discovery before the split screen is opened.
            SplitScreenActivity split = openSplitScreen(hub);
            // The device gives this phone the second of its two places, which is highlighted.
            assertEquals(R.drawable.bg_split_btn_2_2, shadowOf(split.findViewById(R.id.id_split_btn_2_2).getBackground()).getCreatedFromResId());
            // Another layout picked goes to the device as its columns and place.
            split.findViewById(R.id.id_split_btn_2_1).performClick();
            // The device's answer to the new layout must carry "allowed": true.
            assertTrue(waitForLog(device, "\"width\": 2, \"height\": 1").contains("\"allowed\": true"));
        }
    }

    @Test
    public void splitScreenOnADeviceWhosePlacesAreTakenIsDenied() throws Exception {
        // No slots value is given, so the other phone's session fills the device's places and the
        // request is refused.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM);
             Socket other = anotherPhone()) {
            IEzVuActivity hub = start(0);
            work(4000);
            openSplitScreen(hub);
            // The device logs FULLY_OCCUPIED together with "allowed": false.
            assertTrue(waitForLog(device, "FULLY_OCCUPIED").contains("\"allowed\": false"));
        }
    }

    @Test
    public void theHotspotTutorialLeavesOnceToTheHotspotDialogWhichSendsThePhonesNetwork() throws Exception {
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", LIVING_ROOM.replace("service=a1ffff", "service=80a1ffff"))) {
            IEzVuActivity hub = openLivingRoomTile("Mobile hotspot");
            work(500);
            Dialog tutorial = ShadowDialog.getLatestDialog();
            // A Back key down and up dismiss the tutorial dialog, which should lead on to the
            // hotspot dialog.
            tutorial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            tutorial.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            work(500);
            List<WifiApDialogFragment> hotspot = hub.getFragmentManager().getFragments().stream()
                    .filter(fragment -> fragment instanceof WifiApDialogFragment).map(fragment -> (WifiApDialogFragment) fragment)
                    .collect(Collectors.toList());
            // Exactly one hotspot fragment exists, so dismissing the tutorial opened the dialog
            // once, not twice.
            assertEquals(1, hotspot.size());
            View form = hotspot.get(0).getView();
            ((TextView) form.findViewById(R.id.wifiap_ssid)).setText("Phone Hotspot");
            ((TextView) form.findViewById(R.id.wifiap_password)).setText("secret123");
            // Connect sends the typed network name to the device, which logs it as a wifi_ap
            // event.
            form.findViewById(R.id.wifiap_connect).performClick();
            assertTrue(waitForLog(device, "\"wifi_ap\"").contains("\"Phone Hotspot\""));
        }
    }

    @Test
    public void theMirroringSettingsAreMadeAgainWithTheTurnedHubAndTheHotspotTutorialCloses() throws Exception {
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", LIVING_ROOM.replace("service=a1ffff", "service=80a1ffff"))) {
            // The mirroring settings are opened, then the hotspot tutorial, before the hub is
            // recreated.
            IEzVuActivity hub = openLivingRoomTile("Screen mirroring");
            tapTile(hub, "Mobile hotspot");
            work(500);
            // started holds the controller from openLivingRoomTile's start, so recreate rebuilds
            // this hub the way a rotation would.
            IEzVuActivity turned = started.recreate().get();
            work(500);
            // After recreation, the settings dialog is found again by its screencast_config tag
            // and must be showing.
            assertTrue(((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("screencast_config")).getDialog().isShowing());
            // The tutorial's listener was the hub's tile, which is gone.
            assertFalse(turned.getFragmentManager().getFragments().stream().anyMatch(fragment -> fragment instanceof com.teltetix.iezvu.popupinfo.PopUp));
        }
    }

    @Test
    public void theCameraTileSendsThePreviewToTheDeviceUntilFrozenAndSwitchesToTheOtherCamera() throws Exception {
        ScreenProjection.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Cameras.give();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM)) {
            IEzVuActivity hub = openLivingRoomTile("Camera");
            work(1000);
            LiveCamViewerFragment screen = (LiveCamViewerFragment) hub.getFragmentManager().getFragments().stream()
                    .filter(fragment -> fragment instanceof LiveCamViewerFragment).findFirst().get();
            Camera camera = Cameras.previewing(screen);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Frames are pushed into the preview every 100 ms until the device logs a YUV frame.
            JSONObject sent = new JSONObject(device.waitForLog("\"yuv\"", () -> {
                Cameras.frame(camera);
                work(100);
            }));
            // Only the areas are compared, so a frame sent rotated (width and height swapped)
            // still passes.
            assertEquals(size.width * size.height, sent.getInt("width") * sent.getInt("height"));
            // Frozen, the camera lets go and no more frames go.
            screen.getView().findViewById(R.id.shutter_button).performClick();
            // One shutter click freezes the preview and releases the camera.
            assertTrue(shadowOf(camera).isReleased());
            // A second shutter click starts a preview again, which previewing waits for.
            screen.getView().findViewById(R.id.shutter_button).performClick();
            Cameras.previewing(screen);
            // The switch button changes cameras; the last camera opened must be the front-facing
            // one.
            screen.getView().findViewById(R.id.switch_faceing_button).performClick();
            Cameras.previewing(screen);
            assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void theMicrophoneTileSendsTheMicrophonesSoundUntilItsButtonStopsIt() throws Exception {
        // This service value gives Living Room the Microphone tile.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", LIVING_ROOM.replace("service=a1ffff", "service=20a1ffff"))) {
            IEzVuActivity hub = openLivingRoomTile("Microphone");
            work(500);
            View button = hub.findViewById(R.id.pauserecord);
            // The first click starts sending. The asserted 3528 bytes per message are 44 100
            // samples/s × 0.02 s = 882 frames, × 2 channels × 2 bytes.
            button.performClick();
            // 20 ms of 44.1 kHz stereo 16-bit sound a message.
            assertEquals(3528, new JSONObject(waitForLog(device, "\"audio\"")).getInt("bytes"));
            // The second click stops sending.
            button.performClick();
            work(500);
            // An unchanged count of audio lines over one further second shows the stop took
            // effect.
            long sent = logged(device, "\"audio\"");
            work(1000);
            assertEquals(sent, logged(device, "\"audio\""));
            // The user leaves the microphone, which lets the device go.
            hub.getFragmentManager().beginTransaction().remove(hub.getFragmentManager().findFragmentById(R.id.hub_function_container)).commitNow();
        }
    }

    /**
     * Gives the phone a video, Movies/holiday.mp4.
     */
    private static void giveVideo() throws Exception {
        // The video is 4096 zero bytes in a Movies folder under the app's external files
        // directory. The later fetch check expects exactly that size.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Movies");
        folder.mkdirs();
        File video = new File(folder, "holiday.mp4");
        Files.write(video.toPath(), new byte[4096]);
        MediaStoreStandIn.give(video);
    }

    /**
     * Picks the video screen's folder, then the video in it: the player window plays it.
     */
    private static void playFirstVideo(VideoSelectActivity videos) throws Exception {
        // Waits up to 10 s for the grid's adapter to have entries. The first click opens the
        // folder and the second plays its first video. A null view is passed because the item
        // click goes through the grid's listener by position. The final delivery starts the player
        // window's service.
        GridView grid = firstGrid(videos.getWindow().getDecorView());
        for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() == 0); i++) {
            work(100);
        }
        grid.performItemClick(null, 0, 0);
        work(500);
        grid.performItemClick(null, 0, 0);
        work(500);
        Services.deliver();
    }

    @Test
    @Config(shadows = AsyncQueryShadow.class)
    public void aVideoOfThePhonePickedInTheVideoTilePlaysOnTheDevice() throws Exception {
        giveVideo();
        // Services are bound before the hub starts, so the media services can be delivered later.
        Services.bind();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM)) {
            IEzVuActivity hub = openLivingRoomTile("Video");
            // Robolectric records the Video tile's intent; the video screen is built from it.
            VideoSelectActivity videos = Robolectric.buildActivity(VideoSelectActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
            playFirstVideo(videos);
            // The device gets the video from the app's media server, and reads it whole.
            String played = new JSONObject(waitForLog(device, "\"play\"")).getString("url");
            assertTrue(played.startsWith("http://127.0.0.1:") && played.endsWith("/holiday.mp4"));
            JSONObject fetched = new JSONObject(waitForLog(device, "\"fetch\""));
            assertEquals(200, fetched.getInt("status"));
            // A 200 status with 4096 bytes means the device read the whole file.
            assertEquals(4096, fetched.getInt("bytes"));
            // The notification's play / pause pauses the video on the device, then resumes it.
            Intent playPause = new Intent(hub, MediaPlayerWindow.class).setAction("mediaplayer.action_playpause");
            // The same play/pause intent is sent twice to the window service: the first pauses and
            // the second resumes. Each send is delivered and waited for in the device's log.
            work(1000);
            hub.startService(playPause);
            Services.deliver();
            waitForLog(device, "\"pause\"");
            work(1000);
            hub.startService(playPause);
            Services.deliver();
            waitForLog(device, "\"resume\"");
            // The window's seek bar, dragged to 2 seconds, seeks there on the device.
            View window = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                    hub.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                    .filter(view -> view.findViewById(R.id.seekBar) != null).findFirst().get();
            // The player window is found among the views added through the window manager, as the
            // one holding a seek bar.
            android.widget.SeekBar seekBar = window.findViewById(R.id.seekBar);
            android.widget.SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seekBar);
            // A drag is simulated by calling the listener directly with progress 2.
            drag.onProgressChanged(seekBar, 2, true);
            drag.onStopTrackingTouch(seekBar);
            // The device must log a seek to 2.0 seconds, within 0.01.
            assertEquals(2.0, new JSONObject(waitForLog(device, "\"seek\"")).getDouble("time"), 0.01);
            // The user closes the player, which stops the video.
            StandOutWindow.d(hub, MediaPlayerWindow.class, 0);
            // The delivery must lead to a stop line from the device.
            Services.deliver();
            waitForLog(device, "\"stop\"");
        }
    }

    /**
     * Gives the device's passcode in the passcode dialog that shows.
     */
    /**
     * The hub on Office, whose host is this phone, then the Video tile's screen over it.
     */
    private static VideoSelectActivity videosOnOffice() throws Exception {
        // Office is connected as host with 4 s of discovery and 3 s to connect, then the Video
        // tile's screen is built from the intent the hub started.
        IEzVuActivity hub = start(0);
        work(4000);
        pick(hub, "Office");
        work(3000);
        tapTile(hub, "Video");
        VideoSelectActivity videos = Robolectric.buildActivity(VideoSelectActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        work(1000);
        return videos;
    }

    /**
     * The video screen's arrow item opens that screen's own connect list, from which the device is
     * chosen.
     */
    private static void pickFromBar(VideoSelectActivity videos, String name) throws InterruptedException {
        shadowOf(videos).clickMenuItem(R.id.action_arrow);
        work(500);
        choose(videos.getConnectFragment().getDialog().findViewById(R.id.app_listview), name);
        work(2000);
    }

    /**
     * The passcode dialog is found by a tag equal to PasscodeDialogFragment's simple class name.
     * Its input is the first child of the alert's custom view.
     */
    private static void givePasscode(android.app.Activity activity, String passcode) throws InterruptedException {
        android.app.DialogFragment asked = (android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(com.teltetix.ezdisplay.activity.PasscodeDialogFragment.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) asked.getDialog();
        ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(passcode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        work(1000);
    }

    /**
     * Each round of the loop asks the host, plays on Office while waiting, has the host allow,
     * then enters a passcode. The wrong passcode comes first, so the right one is tried from a
     * fresh switch.
     */
    @Test
    @Config(shadows = AsyncQueryShadow.class)
    public void aGuestThatTheHostAllowsGivesThePasscodeAndPlaysThereOnlyWhenItIsRight() throws Exception {
        giveVideo();
        Services.bind();
        int control = StandIn.freePort();
        // Living Room's host is another phone; this one is a guest there.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control), "--device", LIVING_ROOM + "&passcode=1234&host=Host",
                "--device", OFFICE + "&service=a1ffff")) {
            // Office gets the same service value as Living Room, so its hub offers the Video tile
            // this test starts from.
            VideoSelectActivity videos = videosOnOffice();
            // "0000" is wrong for the passcode=1234 set on Living Room; "1234" is right.
            for (String passcode : new String[]{"0000", "1234"}) {
                pickFromBar(videos, "Living Room");
                waitForLog(device, "\"asked\"");
                // While the host decides, the video plays on the device that the phone is on.
                playFirstVideo(videos);
                // The play line here is the video starting on Office, the device the phone is
                // still on.
                waitForLog(device, "\"play\"");
                // Once the host allows, the phone gives the device's passcode: a wrong one is
                // refused and doesn't connect, so the user closes the player and picks the device
                // again (from another).
                remote(control, "/remote/answer?answer=allow");
                work(1000);
                givePasscode(videos, passcode);
                if (passcode.equals("0000")) {
                    assertEquals(videos.getString(R.string.message_incorrect_passcode), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                    assertFalse(new String(Files.readAllBytes(device.log.toPath())).contains("{\"device\": \"Living Room\", \"event\": \"play\""));
                    StandOutWindow.d(videos, MediaPlayerWindow.class, 0);
                    Services.deliver();
                    // Switching back to Office makes the next round's pick of Living Room a fresh
                    // switch that asks the host again.
                    pickFromBar(videos, "Office");
                }
            }
            // After the right passcode, Living Room itself logs a play.
            waitForLog(device, "{\"device\": \"Living Room\", \"event\": \"play\"");
            StandOutWindow.d(videos, MediaPlayerWindow.class, 0);
            Services.deliver();
        }
    }

    @Test
    public void aGuestThatTheHostDeniesIsToldSo() throws Exception {
        int control = StandIn.freePort();
        // Living Room has a host but no passcode. A deny from the host ends the switch with a
        // toast.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control), "--device", LIVING_ROOM + "&host=Host",
                "--device", OFFICE + "&service=a1ffff")) {
            VideoSelectActivity videos = videosOnOffice();
            pickFromBar(videos, "Living Room");
            waitForLog(device, "\"asked\"");
            remote(control, "/remote/answer?answer=deny");
            work(1000);
            assertEquals(videos.getString(R.string.host_control_message_deny), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The list that the music screen shows, once it has rows.
     */
    private static ListView musicList(MusicActivity music) throws Exception {
        // Waits up to 10 s until the list has an adapter with entries and laid-out rows. The
        // fragment at music_list changes as the screen moves between tracks, playlists and
        // members, so each call looks it up again.
        ListView list = ((android.app.ListFragment) music.getFragmentManager().findFragmentById(R.id.music_list)).getListView();
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0 || list.getChildCount() == 0); i++) {
            work(100);
        }
        return list;
    }

    @Test
    @Config(shadows = AsyncQueryShadow.class)
    public void aTrackOfThePhonePickedInTheMusicTilePlaysOnTheDeviceAndANewPlaylistKeepsIt() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Music");
        folder.mkdirs();
        File morning = new File(folder, "morning.mp3");
        File evening = new File(folder, "evening.mp3");
        Files.write(morning.toPath(), new byte[4096]);
        Files.write(evening.toPath(), new byte[4096]);
        MediaStoreStandIn.give(morning, evening);
        Services.bind();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM)) {
            IEzVuActivity hub = openLivingRoomTile("Music");
            MusicActivity music = Robolectric.buildActivity(MusicActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
            ListView tracks = musicList(music);
            // Picking evening.mp3 starts playback; the delivery starts the player's service.
            choose(tracks, "evening.mp3");
            work(1000);
            Services.deliver();
            // The device plays the track from the app's media server; the player shows its time.
            assertTrue(new JSONObject(waitForLog(device, "\"play\"")).getString("url").endsWith("/evening.mp3"));
            // The time label is polled up to 5 s until it reads between 0:01 and 0:09, which shows
            // the player counted at least one second.
            TextView time = music.findViewById(R.id.current_time);
            for (int i = 0; i < 50 && !time.getText().toString().matches("0:0[1-9]"); i++) {
                work(100);
            }
            assertTrue(time.getText().toString().matches("0:0[1-9]"));
            // A new playlist, then the other track added to it, from the track's menu.
            tracks.getChildAt(0).performLongClick();
            // The long-press menu leads to Add to playlist, then New playlist.
            choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Add to playlist");
            choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "New playlist");
            // The playlist screen is built from the intent the music screen started.
            CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, shadowOf(music).getNextStartedActivity()).setup().get();
            ((TextView) create.findViewById(R.id.playlist_name)).setText("Favourites");
            // Saving creates the playlist named Favourites; the next long press adds the track to
            // it.
            create.findViewById(R.id.playlist_save).performClick();
            tracks.getChildAt(0).performLongClick();
            choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Add to playlist");
            choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Favourites");
            // The playlists list it, and the playlist holds the track.
            music.findViewById(R.id.music_playlists).performClick();
            // The playlists button switches the list to playlists, which musicList waits for.
            work(500);
            ListView playlists = musicList(music);
            choose(playlists, "Favourites");
            work(500);
            ListView members = musicList(music);
            // A member row shows its position, title and file path, in that order.
            assertEquals(Arrays.asList("1", "morning.mp3", morning.getPath()), texts(members, new ArrayList<>()));
            // Its track's Delete takes it out of that playlist: Back, and opened again, it is empty.
            members.getChildAt(0).performLongClick();
            // Delete removes the track from the playlist. Back, then opening Favourites again,
            // shows it empty.
            choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Delete");
            music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            work(500);
            choose(musicList(music), "Favourites");
            work(500);
            // The adapter's count is read directly, because musicList would wait its full 10 s for
            // rows that never appear.
            assertEquals(0, ((android.app.ListFragment) music.getFragmentManager().findFragmentById(R.id.music_list)).getListAdapter().getCount());
            // The player stops, as the video test's window does.
            ((FullPageMediaPlayerFragment) music.getFragmentManager().findFragmentById(R.id.music_player)).stopPlayback();
            // After stopPlayback and delivery, the device must log a stop.
            Services.deliver();
            waitForLog(device, "\"stop\"");
        }
    }

    @Test
    public void aWebTilesPageSendsItsMediaLinksToTheDeviceAndItsServiceLinksToTheApp() throws Exception {
        int port = StandIn.freePort();
        useServer(port);
        Services.bind();
        try (StandIn server = StandIn.makerServer(port);
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM)) {
            IEzVuActivity hub = openLivingRoomTile("TV");
            work(500);
            android.webkit.WebView page = hub.findViewById(R.id.web_view);
            android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
            // The web view must have loaded a page under /web/ on the maker server.
            String address = shadowOf(page).getLastLoadedUrl();
            assertTrue(address.startsWith("http://127.0.0.1:" + port + "/web/"));
            // The web view loads nothing, so the page-start callback is called by hand; the
            // address bar must then show the URL.
            client.onPageStarted(page, address, null);
            assertEquals(address, ((TextView) hub.findViewById(R.id.web_url)).getText().toString());
            // The page's video link, tapped (Robolectric's web view follows no link), plays on the device.
            java.util.regex.Matcher video = java.util.regex.Pattern.compile("href=\"(/media/[^\"]+)\"")
                    .matcher(new String(served(port, address.substring(address.indexOf("/web/")))));
            // The served page is fetched directly, and its first href under /media/ is taken as
            // the video link.
            assertTrue(video.find());
            String clip = "http://127.0.0.1:" + port + video.group(1);
            // true means the app handled the link itself, not the web view. A play with exactly
            // that URL must follow on the device.
            assertTrue(client.shouldOverrideUrlLoading(page, clip));
            work(1000);
            Services.deliver();
            assertEquals(clip, new JSONObject(waitForLog(device, "\"play\"")).getString("url"));
            // Its service link gives the page the app's details in its cookies.
            assertTrue(client.shouldOverrideUrlLoading(page, "mitenor-service://refresh?type=all&callback=onRefreshed"));
            // The refresh link must leave the app's version in the page's cookies.
            assertTrue(android.webkit.CookieManager.getInstance().getCookie(address).contains("app_version="));
            // Its bridge call gets the app's and the device's details.
            ((app.webbridge.JsBridge) shadowOf(page).getJavascriptInterface("JsBridgeDispatcher")).sendMessageFromJs("getAppInfo", "", "appInfo");
            // The bridge call's reply reaches the page as evaluated JavaScript containing
            // appVersion.
            work(500);
            assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("appVersion"));
            StandOutWindow.d(hub, MediaPlayerWindow.class, 0);
            Services.deliver();
            // Its mitenor://back leaves the page.
            assertTrue(client.shouldOverrideUrlLoading(page, "mitenor://back"));
            // The back link must finish the hub.
            assertTrue(hub.isFinishing());
        }
    }

    @Test
    public void aServiceOfMoreThanOneBitThatTheDeviceNamesIsATileThatOpensItsFunction() throws Exception {
        int web = StandIn.freePort();
        // Advanced (0x03): the device's main page, in the web viewer.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(web), "--device", LIVING_ROOM + "&services=3")) {
            IEzVuActivity hub = openLivingRoomTile("Advanced");
            work(500);
            assertEquals("http://127.0.0.2:" + web + "/index.html", shadowOf((android.webkit.WebView) hub.findViewById(R.id.web_view)).getLastLoadedUrl());
            // Back shows the tiles again, and the hub stays; tapped again, the tile shows its page.
            hub.onBackPressed();
            // Back removes the web view from the hub but does not finish the activity.
            work(500);
            assertFalse(hub.isFinishing() || hub.findViewById(R.id.web_view) != null);
            tapTile(hub, "Advanced");
            work(500);
            // A second tap must show the web view again.
            assertTrue(hub.findViewById(R.id.web_view).isShown());
        }
    }

    /**
     * A function, opened as the hub opens a tile's, tapped or named by its intent (the app lists
     * no camera or cloud storage tile in ServiceRegistry).
     */
    private static void openFunction(IEzVuActivity hub, app.service.ServiceBitmask.Service2 service, boolean tapped) throws InterruptedException {
        // Calls the hub's private openService through reflection with the service and the tapped
        // flag. The cloud test passes false for the reopened hub.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(hub, "openService", org.robolectric.util.ReflectionHelpers.ClassParameter
                .from(app.service.ServiceBitmask.Service2.class, service), org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, tapped));
        work(500);
    }

    private static void signIn(String user, String password) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tv_username)).setText(user);
        ((TextView) dialog.findViewById(R.id.tv_password)).setText(password);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Fills the latest dialog's user and password fields and presses its positive button.
        work(500);
    }

    @Test
    public void aCameraThatTheSearchFindsIsSignedInToKeptAndShownOnTheDevice() throws Exception {
        // Camera discovery is aimed at 127.0.0.5. Porch requires an account and has a known port;
        // Garage has neither.
        RuntimeEnvironment.getApplication().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                .putString("onvif_search_address", "127.0.0.5").commit();
        int porch = StandIn.freePort();
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM);
             StandIn cameras = new StandIn("onvif_camera.py", "--camera", "name=Porch&user=admin&password=secret&port=" + porch,
                     "--camera", "name=Garage&port=" + StandIn.freePort())) {
            // The hub is built without extras, unlike start, and its controller is kept locally
            // for the later recreate and destroy.
            org.robolectric.android.controller.ActivityController<IEzVuActivity> first = Robolectric.buildActivity(IEzVuActivity.class).setup();
            IEzVuActivity hub = first.get();
            work(4000);
            pick(hub, "Living Room");
            work(3000);
            openFunction(hub, app.service.ServiceBitmask.Service2.SERVICE_IPCAM, true);
            hub.findViewById(R.id.btn_search).performClick();
            work(5000);
            androidx.recyclerview.widget.RecyclerView found = hub.findViewById(R.id.rv_ipcam_devices);
            List<String> listed = texts(found, new ArrayList<>());
            assertTrue(listed.containsAll(Arrays.asList("Porch", "127.0.0.1:" + porch, "Garage")));
            // The camera asks for its account; a wrong password is refused and asked again.
            found.getChildAt(listed.indexOf("Porch") / 2).performClick();
            // Each listed row contributes two texts, a name and an address, so Porch's row index
            // is its text index halved; for example, text 2 is row 1.
            work(500);
            signIn("admin", "wrong");
            androidx.appcompat.app.AlertDialog refused = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            // The wrong password produces an alert naming the camera.
            assertEquals("Wrong user name or password for Porch", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            work(500);
            signIn("admin", "secret");
            Dialog name = ShadowDialog.getLatestDialog();
            ((TextView) name.findViewById(R.id.et_alias_name)).setText("Front door");
            ((androidx.appcompat.app.AlertDialog) name).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The alias entered after signing in is what the kept list shows.
            work(500);
            // The list keeps it; picked, its stream plays on the device.
            androidx.recyclerview.widget.RecyclerView kept = hub.findViewById(R.id.rv_added_ipcam_devices);
            // The kept list holds exactly the one camera, under its alias.
            assertEquals(Arrays.asList("Front door"), texts(kept, new ArrayList<>()));
            kept.getChildAt(0).performClick();
            work(1000);
            // The device must log a play of Porch's RTSP URL.
            assertEquals("rtsp://127.0.0.1:554/Porch/main", new JSONObject(waitForLog(device, "\"play\"")).getString("url"));
            // Turned, the hub makes the camera's screen again, which plays it again.
            first.recreate();
            // Recreating the hub makes the camera's screen again, so exactly two play lines name
            // Porch.
            work(1000);
            assertEquals(2, logged(device, "\"play\"", "Porch"));
            // Stop lines are counted first, so destroying the hub must add at least one new stop.
            long stopped = logged(device, "\"stop\"");
            first.pause().stop().destroy();
            work(1000);
            assertTrue(logged(device, "\"stop\"") > stopped);
            // At the next start, the list still holds it.
            DeviceManager.getInstance().disconnect();
            searchThisMachine();
            IEzVuActivity next = start(0);
            work(5000);
            // After a fresh start, the camera list is loaded again and must still hold the alias.
            openFunction(next, app.service.ServiceBitmask.Service2.SERVICE_IPCAM, true);
            assertEquals(Arrays.asList("Front door"), texts(next.findViewById(R.id.rv_added_ipcam_devices), new ArrayList<>()));
        }
    }

    /**
     * The rows of the Dropbox screen's list, once it has any.
     */
    private static List<String> dropboxRows(IEzVuActivity hub) throws InterruptedException {
        // Waits up to 10 s for the Dropbox list to lay out a row, then returns the visible texts
        // of all rows.
        ListView list = hub.findViewById(R.id.listview);
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            work(100);
        }
        return texts(list, new ArrayList<>());
    }

    @Test
    public void theCloudStorageTilesDropboxSignsInListsAFolderAndShowsItsPhotoAndVideoOnTheDevice() throws Exception {
        int port = StandIn.freePort();
        // A temporary folder serves as the account root: Trip/map.png, a 4096-byte clip.mp4, and a
        // beach.png drawn by the pictures helper.
        File account = Files.createTempDirectory("dropbox").toFile();
        assertTrue(new File(account, "Trip").mkdir());
        Files.write(new File(account, "Trip/map.png").toPath(), new byte[]{1});
        Files.write(new File(account, "clip.mp4").toPath(), new byte[4096]);
        assertEquals(0, new ProcessBuilder("python3", "stubs/pictures.py", "Beach", "200", account + "/beach.png").start().waitFor());
        RuntimeEnvironment.getApplication().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                .putString("dropbox_base_url", "http://127.0.0.1:" + port).commit();
        Services.bind();
        try (StandIn dropbox = new StandIn("dropbox_server.py", "--port", String.valueOf(port), "--root", account.getPath());
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", LIVING_ROOM.replace("h264,", ""))) {
            IEzVuActivity hub = start(0);
            work(4000);
            pick(hub, "Living Room");
            work(3000);
            openFunction(hub, app.service.ServiceBitmask.Service2.SERVICE_CLOUD_STORAGE, true);
            // This dialog fragment's tag is the class's toString(), not its simple name.
            choose(((android.app.DialogFragment) hub.getFragmentManager().findFragmentByTag(
                    com.teltetix.iezvu.CloudStorageListDialogFragment.class.toString())).getDialog().findViewById(R.id.app_listview), "Dropbox");
            // The hub opens again for the cloud storage (where the app listed it), and connects the device again.
            org.robolectric.android.controller.ActivityController<IEzVuActivity> cloud =
                    Robolectric.buildActivity(IEzVuActivity.class, shadowOf(hub).getNextStartedActivityForResult().intent).setup();
            // Robolectric only records the hub's start-for-result intent, so a second hub is built
            // from it; it connects the device again during these 5 s. The test then works on that
            // hub.
            work(5000);
            hub = cloud.get();
            openFunction(hub, app.service.ServiceBitmask.Service2.SERVICE_CLOUD_STORAGE, false);

            // Sign-in: the SDK's page (this test is the browser) answers the SDK's sign-in screen.
            hub.findViewById(R.id.btn_login).performClick();
            // The sign-in button's intent is turned into an AuthActivity, which in turn starts a
            // browser intent for the page.
            org.robolectric.android.controller.ActivityController<com.dropbox.core.android.AuthActivity> auth =
                    Robolectric.buildActivity(com.dropbox.core.android.AuthActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
            work(500);
            String page = shadowOf(auth.get()).getNextStartedActivity().getDataString();
            HttpURLConnection browser = (HttpURLConnection) new URL(page.replace("https://127.0.0.1/", "http://127.0.0.1:" + port + "/")).openConnection();
            browser.setInstanceFollowRedirects(false);
            // The redirect's URI is delivered to AuthActivity as a new view intent.
            auth.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(browser.getHeaderField("Location"))));
            // Pausing and resuming the hub lets it pick up the sign-in result and list the root.
            cloud.pause().resume();
            assertEquals(Arrays.asList("Trip", "beach.png", "clip.mp4"), dropboxRows(hub));

            // A folder opens, Back goes up.
            choose(hub.findViewById(R.id.listview), "Trip");
            // Opening Trip must list map.png; Back must return to the root, where clip.mp4 is
            // listed.
            work(1000);
            assertTrue(dropboxRows(hub).contains("map.png"));
            hub.onBackPressed();
            work(1000);
            assertTrue(dropboxRows(hub).contains("clip.mp4"));

            // The photo shows on the device (after the standby picture).
            long pictures = logged(device, "\"jpeg\"");
            // The JPEG lines are counted first, because the standby picture has already logged
            // one. The screen is then drawn up to 50 times until a new line appears.
            choose(hub.findViewById(R.id.listview), "beach.png");
            View screen = hub.getWindow().getDecorView();
            for (int i = 0; i < 50 && logged(device, "\"jpeg\"") == pictures; i++) {
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
                work(200);
            }
            // A new JPEG line and a visible capture view together show the photo on the device.
            assertTrue(logged(device, "\"jpeg\"") > pictures && hub.findViewById(R.id.capture_view).isShown());
            hub.onBackPressed();

            // The video plays there from its link.
            choose(hub.findViewById(R.id.listview), "clip.mp4");
            // The clip's link must reach the device as a play whose URL ends in /clip.mp4.
            work(1000);
            Services.deliver();
            assertTrue(new JSONObject(waitForLog(device, "\"play\"")).getString("url").endsWith("/clip.mp4"));
            StandOutWindow.d(hub, MediaPlayerWindow.class, 0);
            Services.deliver();

            // A wrong token is refused, and the screen says so.
            shadowOf(hub).clickMenuItem(R.id.menu_dropbox_logout);
            // After logout, a wrong access token is written to the prefs store. Pausing and
            // resuming the hub makes it use that token, and it must show the error toast.
            hub.getSharedPreferences("prefs", 0).edit().putString("DROPBOX_V2_ACCESS_KEY", "wrong").commit();
            cloud.pause().resume();
            work(1000);
            assertEquals("An error has occurred", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void offlineModeOpensTheOfflineDevicesServices() throws Exception {
        IEzVuActivity hub = start(2);
        work(1000);
        assertEquals("SSID : MiteNorOffline", ((TextView) hub.findViewById(R.id.hub_ssid)).getText().toString());
        GridView tiles = hub.findViewById(R.id.hub_services);
        assertTrue(tiles.getCount() > 0);
    }
}
