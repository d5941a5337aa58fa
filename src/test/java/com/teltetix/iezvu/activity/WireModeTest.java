/*
 * Drives the app's wired-cable features end to end: wire mode leading to USB tethering and a
 * connected device, the alert that cable power raises once a wired connection is remembered,
 * mirroring the screen to a computer or a USB accessory, and posting the wire log. The cable is
 * the sticky USB_STATE broadcast that usb() sends. Each counterpart runs under a StandIn in
 * try-with-resources, so it ends with its test. work(ms) between steps gives the app's work time
 * to run, and tests that connect a device end the connection through the DeviceManager singleton
 * before the StandIn closes.
 */
package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.work;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.TextView;

import com.teltetix.ezdisplay.service.LaunchScreenCastActivity;
import com.teltetix.ezdisplay.service.UploadCloudService;
import com.teltetix.ezdisplay.service.UsbAccessoryMirrorService;
import com.teltetix.iezvu.tether.TetheringDialog;
import com.teltetix.mitenor.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.util2.LastMirrorPrefs;
import device.DeviceManager;
import testing.ScreenEncoderShadow;
import testing.ScreenProjection;
import testing.Services;
import testing.StandIn;

/**
 * Wire mode: the phone reaches a wired device over the cable's USB tethering. Robolectric's sticky
 * USB state broadcast is the cable and the tethering switch.
 */
@RunWith(RobolectricTestRunner.class)
public class WireModeTest {
    /**
     * The wired device's description, handed to the device script with --device. The no-services
     * test removes the exact substring "&service=a1ffff", so that part must keep its form.
     */
    private static final String WIRED = "name=Car Screen&ip=127.0.0.5&vendor=MiteNor&deviceid=0A1B2C3E&type=wire&service=a1ffff&capability=remote";

    /**
     * Each test is a new start of the app, as the hub's tests begin.
     */
    @Before
    public void searchThisMachine() {
        // Reuses the hub test's setup, so both classes start from the same state and a change
        // there changes these tests too.
        new IEzVuActivityTest().searchThisMachine();
    }

    /**
     * The broadcast is sticky, so a receiver registered after the call, such as the hub built
     * later, still gets the last state. A newer USB_STATE intent replaces the older one, which is
     * how usb(true) after usb(false) becomes what the resumed hub reads.
     */
    private static void usb(boolean tethered) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("connected", true).putExtra("rndis", tethered));
    }

    @Test
    public void wireAsksForTetheringThenConnectsTheWiredDevice() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The settings screen must be known to the shadow package manager for the dialog's intent
        // to resolve to it. The assertion below compares against this same component.
        ComponentName tetherSettings = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(tetherSettings);
        ModeSelectionActivity start = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get();
        start.findViewById(R.id.wire_activity_button).performClick();
        // The wire button starts the hub for a result, and that intent is replayed to build the
        // hub, as the system would.
        Intent wire = shadowOf(start).getNextStartedActivityForResult().intent;
        // Tethering is still off when the hub starts, which is the case in which the
        // TetheringDialog is expected.
        usb(false);
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", WIRED)) {
            ActivityController<IEzVuActivity> controller = Robolectric.buildActivity(IEzVuActivity.class, wire).setup();
            IEzVuActivity hub = controller.get();
            work(500);
            // Class.toString() yields "class " plus the name, so that text is the tag, not
            // getName(). The dialog must be added under the same tag, or prompt is null.
            TetheringDialog prompt = (TetheringDialog) hub.getSupportFragmentManager().findFragmentByTag(TetheringDialog.class.toString());
            prompt.getDialog().findViewById(R.id.tether_connect).performClick();
            assertEquals(tetherSettings, shadowOf(application).getNextStartedActivity().getComponent());

            // The user turns USB tethering on and comes back: the wired device is found and connected.
            usb(true);
            // pause().resume() plays the return from settings. usb(true) comes first so that the
            // resumed hub sees tethering on.
            controller.pause().resume();
            work(5000);
            assertEquals("Car Screen", ((TextView) hub.findViewById(R.id.hub_device_name)).getText().toString());
            assertTrue(((android.widget.GridView) hub.findViewById(R.id.hub_services)).getCount() > 0);
            // The remembered wire connection is the same flag that the power test below sets by
            // hand to arm the alert.
            assertTrue(LastMirrorPrefs.isWireConnected(application));
            assertTrue(device.waitForLog("\"open\"", () -> work(50)).contains("Car Screen"));
            // The app's process ends, and its connection with it.
            DeviceManager.getInstance().disconnect();
        }
    }

    @Test
    public void aWiredDeviceThatNamesNoServicesIsConnectedToo() throws Exception {
        // Tethering is on before the hub exists, so this test goes straight to the connection.
        usb(true);
        ModeSelectionActivity start = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get();
        start.findViewById(R.id.wire_activity_button).performClick();
        // Without the service part the device names no services, and only the shown name is
        // checked.
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", WIRED.replace("&service=a1ffff", ""))) {
            IEzVuActivity hub = Robolectric.buildActivity(IEzVuActivity.class, shadowOf(start).getNextStartedActivityForResult().intent).setup().get();
            work(5000);
            assertEquals("Car Screen", ((TextView) hub.findViewById(R.id.hub_device_name)).getText().toString());
            DeviceManager.getInstance().disconnect();
        }
    }

    @Test
    public void powerFromTheWireShowsTheAlertWhoseTapOpensWireMode() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        usb(false);
        // Before the phone ever reached a wired device, power is only power.
        application.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        work(100);
        // Before a wired connection is remembered, plain power may not start even a service.
        assertNull(shadowOf(application).getNextStartedService());

        LastMirrorPrefs.saveWireConnected(application, true);
        application.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        work(100);
        Services.deliver();
        // The alert is the window-manager view holding launch_ezwire_icon. get() throws
        // NoSuchElementException when no overlay has it, which fails the test.
        View alert = ((ShadowWindowManagerImpl) Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(view -> view.findViewById(R.id.launch_ezwire_icon) != null).findFirst().get();
        alert.findViewById(R.id.launch_ezwire_icon).performClick();
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(IEzVuActivity.class.getName(), opened.getComponent().getClassName());
        // The default of 0 makes a missing mode extra fail rather than pass.
        assertEquals(4, opened.getIntExtra("com.teltetix.iezvu.mode_selection", 0));
    }

    /**
     * The computer's program starts the mirror over adb; the phone's user consents, and the
     * screen goes to the computer as H.264 until the cable's power goes.
     */
    @Test
    @Config(shadows = ScreenEncoderShadow.class)
    public void theComputersIntentMirrorsTheScreenOverTheCable() throws Exception {
        ScreenProjection.install();
        Application application = RuntimeEnvironment.getApplication();
        int port = StandIn.freePort();
        View screen = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get().getWindow().getDecorView();
        try (StandIn computer = new StandIn("usb_mirror_client.py", "--port", String.valueOf(port))) {
            Robolectric.buildActivity(LaunchScreenCastActivity.class,
                    new Intent("com.teltetix.ezdisplay.service.initadbmirror").putExtra("port", port)).setup();
            Services.deliver();
            computer.waitForLog("connected", () -> work(50));
            // Extra time so the app has asked for consent before the next started activity is
            // taken as that request.
            work(500);
            ScreenProjection.consentTo(shadowOf(application).getNextStartedActivity());
            Services.deliver();
            // The step given to the wait shows the screen again and works 100 ms each round. The
            // returned log line is JSON with the frame's width, height and size.
            JSONObject frame = new JSONObject(computer.waitForLog("\"frame\"", () -> {
                ScreenProjection.show(screen);
                work(100);
            }));
            assertTrue(frame.getInt("width") > 0 && frame.getInt("height") > 0 && frame.getInt("size") > 0);

            application.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            work(100);
            Services.deliver();
            computer.waitForLog("closed", () -> work(50));
        }
    }

    /**
     * An accessory host on the cable (the stand-in's end is a pseudo-terminal, where Robolectric's
     * USB opens the accessory's file) is pinged, told the resolution, and sent the screen.
     */
    @Test
    @Config(shadows = ScreenEncoderShadow.class)
    public void anAttachedAccessoryGetsTheScreenOverUsb() throws Exception {
        ScreenProjection.install();
        Application application = RuntimeEnvironment.getApplication();
        View screen = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get().getWindow().getDecorView();
        try (StandIn accessory = new StandIn("usb_accessory.py")) {
            // The accessory file is looked for under Robolectric's temp directory as
            // usb-accessory/usb-accessory-file. It becomes a symbolic link to the pseudo-terminal
            // path that the script prints in its "port" line.
            Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
            // createSymbolicLink throws FileAlreadyExistsException when the link exists, so an
            // earlier run's link is removed first.
            Files.deleteIfExists(file);
            Files.createSymbolicLink(file, Paths.get(new JSONObject(accessory.waitForLog("\"port\"", () -> work(50))).getString("path")));
            // The arguments are manufacturer, model, description, version, URI and serial. The
            // serial matches WIRED's deviceid.
            UsbAccessory car = new UsbAccessory("MiteNor", "Car Screen", "", "1.0", "", "0A1B2C3E");
            Robolectric.buildActivity(LaunchScreenCastActivity.class,
                    new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, car)).setup();
            Services.deliver();
            JSONObject resolution = new JSONObject(accessory.waitForLog("\"resolution\"", () -> work(50)));
            assertEquals(1280, resolution.getInt("width"));
            work(500);
            ScreenProjection.consentTo(shadowOf(application).getNextStartedActivity());
            Services.deliver();
            assertTrue(new JSONObject(accessory.waitForLog("\"frame\"", () -> {
                ScreenProjection.show(screen);
                work(100);
            })).getInt("size") > 0);
            // The notification's Stop ends the mirror.
            application.startService(new Intent(application, UsbAccessoryMirrorService.class).setAction("com.teltetix.ezdisplay.service.stopmirror"));
            Services.deliver();
        }
    }

    @Test
    public void theWireLogGoesToTheMakersServer() throws Exception {
        int port = StandIn.freePort();
        Application application = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the local server's address is in place before the
        // service starts.
        application.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", "http://127.0.0.1:" + port).commit();
        try (StandIn maker = StandIn.makerServer(port)) {
            // One base intent is copied twice with different keys. The count at the end requires
            // that only one of the two starts leads to a post.
            Intent upload = new Intent(application, UploadCloudService.class).setAction("uploadcloud")
                    .putExtra("msg", "{\"hostname\": \"Car Screen\"}");
            application.startService(new Intent(upload).putExtra("key", "1234"));
            application.startService(new Intent(upload).putExtra("key", "98811783"));
            Services.deliver();
            // The logged request's body is itself a JSON string, hence the two parses. This wait
            // sleeps instead of turning the main looper.
            JSONObject sent = new JSONObject(new JSONObject(maker.waitForLog("wire_log.php", () -> Thread.sleep(50))).getString("body"));
            assertEquals("Car Screen", sent.getString("hostname"));
            assertEquals(application.getPackageName(), sent.getString("app_id"));
            assertFalse(sent.getBoolean("usb_streaming"));
            // The pause lets a late second request reach the log before the lines are counted.
            // Exactly one line may name wire_log.php.
            Thread.sleep(300);
            assertEquals(1, Files.readAllLines(maker.log.toPath()).stream().filter(line -> line.contains("wire_log.php")).count());
        }
    }
}
