/*
 * Robolectric tests that walk a new device through setup from the hub, with a maker server and a
 * device server run as StandIn processes whose logs the tests wait on. Every test goes through
 * startScan: it opens the hub from the start screen and taps the list's QR button. scan then
 * builds a QR code and feeds it to the scanner as one camera preview frame, and the test follows
 * the wizard's fragments through step. newPhone runs before each test and resets the shared state:
 * the static connection code, the DeviceManager singleton's device and the "MiteNorSettings"
 * preferences. join must come before a result that tells the app a network was picked.
 */
package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.work;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.teltetix.mitenor.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.net.wifi.ScanResult;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;

import ble.BleConnectionManager;
import com.teltetix.iezvu.bluetooth.BluetoothSearchActivity;
import android.content.DialogInterface;

import org.robolectric.shadows.ShadowDialog;

import app.guide.CompleteFragment;
import app.guide.DirectConnectFragment;
import app.guide.EzChannelSetupFragment;
import app.guide.GuideOptionFragment;
import app.guide.SetupWizardFragment;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import device.DeviceManager;
import testing.StandIn;

/**
 * Setting a new device up from the hub's device list, as a new user would: its QR code, the
 * maker's answer to it, the way onto the device's network, and the wizard's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    private static final String DEVICE = "name=MiteNor-0A1B2C3D&ip=127.0.0.2&vendor=MiteNor&deviceid=0A1B2C3D&service=a1ffff&capability=remote";

    /**
     * Lets the app work until the condition holds, for ten seconds at the most.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, taken once. The condition is checked before any work,
        // so a condition that already holds returns at once, and an exception it throws ends the
        // wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError fails the test with the same outcome as a failed assert.
                throw new AssertionError("the app didn't get there");
            }
            // Gives the app 50 ms between checks, so the condition can change while the loop
            // waits.
            work(50);
        }
    }

    private static String waitForLog(StandIn standIn, String text) throws Exception {
        // Passes work(50) as the step to run while waiting, so the app keeps running until the
        // text appears. The tests search the returned text with contains.
        return standIn.waitForLog(text, () -> work(50));
    }

    /**
     * A new phone, with location on, the permissions granted, a back camera and no internet.
     */
    @Before
    public void newPhone() {
        // A static field, so it is set back here before each test rather than kept from an earlier
        // one.
        DeviceActivity.connectionStateCode = 0;
        // Makes the demo device current. The tests then check that the scanned device's name has
        // replaced it.
        DeviceManager.getInstance().selectDevice(DemoDeviceInfo.getInstance());
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activities built later read these values. A host
        // under .invalid never resolves, which makes the internet check fail; the sign-in test
        // overrides it with 127.0.0.1.
        context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                .putString("device_search_address", "127.0.0.1")
                .putString("internet_check_address", "no-internet.invalid").commit();
        // Granted in advance so that no permission prompt stops the scanner or the Bluetooth
        // search.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Turns the GPS provider on, which is what "location on" means here.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registers camera 0 as back-facing, so the scanner has a back camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * A device's code: its access point, with the password sealed as the code carries it.
     */
    private static String code(String ssid, String password) throws Exception {
        // The password is encrypted with AES/ECB/PKCS5Padding under the UTF-8 bytes of this key
        // string. Test one checks that the app's suggestion carries the plain password, so the app
        // recovers it from P.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_32_BYTE_AES_KEY_PLACEHOLDER".getBytes("UTF-8"), "AES"));
        // Worked size: "secret-pass" is 11 bytes, padded to one 16-byte block, which Base64 turns
        // into 24 characters ending in "==".
        String sealed = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes("UTF-8")));
        // URLEncoder turns Base64's '+', '/' and '=' into %2B, %2F and %3D, so P survives as a
        // query value. The SSID goes in unencoded.
        return "http://setup.example/qr?vendor=MiteNor&softap_ssid=" + ssid + "&P=" + URLEncoder.encode(sealed, "UTF-8");
    }

    private static Fragment step(IEzVuActivity hub) {
        // The wizard swaps fragments inside guide_gragment, so callers read this again after every
        // move instead of keeping the result.
        return hub.getSupportFragmentManager().findFragmentById(R.id.guide_gragment);
    }

    /**
     * From the start screen, against the maker's-server stand-in: Cast opens the hub, and its
     * list's QR button is tapped.
     */
    private static IEzVuActivity startScan(int port) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", "http://127.0.0.1:" + port).commit();
        ModeSelectionActivity start = Robolectric.buildActivity(ModeSelectionActivity.class).setup().get();
        start.findViewById(R.id.mitenor_activity_button).performClick();
        // Cast starts the hub for result. The hub is built from that same intent, so it gets
        // whatever extras the start screen put there.
        Intent cast = shadowOf(start).getNextStartedActivityForResult().intent;
        IEzVuActivity hub = Robolectric.buildActivity(IEzVuActivity.class, cast).setup().get();
        // Gives the connect fragment time to show its dialog, whose QR button is tapped next.
        work(300);
        hub.getConnectFragment().getDialog().findViewById(R.id.qr_button).performClick();
        // Gives the scanner page time to come up in the guide container.
        work(1000);
        return hub;
    }

    /**
     * Shows the scanner's camera a QR code of the text, as one preview frame.
     */
    private static void scan(IEzVuActivity hub, String text) throws Exception {
        // The barcode view's first child is cast to a TextureView. This is the surface on which
        // the scanner shows its preview.
        BarcodeView view = ((DecoratedBarcodeView) step(hub).getView().findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        TextureView texture = (TextureView) view.getChildAt(0);
        // A texture is attached and its listener called directly with the view's size, so the
        // scanner goes on to open the camera and start the preview.
        SurfaceTexture picture = new SurfaceTexture(0);
        texture.setSurfaceTexture(picture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(picture, view.getWidth(), view.getHeight());
        // getCameraManager is not public, so reflection reaches it. The manager gives access to
        // the opened Camera and its preview size.
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        CameraManager cameraManager = (CameraManager) manager.invoke(view.getCameraInstance());
        // The scanner asks the camera for a frame once its preview runs.
        Field frameWanted = ShadowCamera.class.getDeclaredField("previewCallback");
        frameWanted.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for both conditions: the camera is open and a preview callback
        // is registered.
        while ((cameraManager.getCamera() == null || frameWanted.get(shadowOf(cameraManager.getCamera())) == null)
                && System.currentTimeMillis() < end) {
            work(100);
        }
        // The code is a square half the shorter side across, centred in the frame. For 640x480
        // that gives side 240, left (640-240)/2 = 200 and top (480-240)/2 = 120.
        Size size = cameraManager.getPreviewSize();
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // 1.5 bytes per pixel, as in an NV21 preview: a full luma plane and then half as many
        // chroma bytes. 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 leaves the chroma bytes neutral. The loop below rewrites only the first width*height
        // luma bytes.
        Arrays.fill(frame, (byte) 128);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The bounds test runs first, so code.get is only read inside the square.
                // Everything outside it is white (255), which gives the code a light border.
                boolean dark = x >= left && x < left + side && y >= top && y < top + side && code.get(x - left, y - top);
                frame[y * size.width + x] = dark ? 0 : (byte) 255;
            }
        }
        // The frame goes through the callback the scanner registered, as a real preview frame
        // would.
        shadowOf(cameraManager.getCamera()).invokePreviewCallback(frame);
        // Gives the app time to decode the frame and act on it, for example the device_info.php
        // request to the maker server.
        work(2000);
    }

    /**
     * The phone is now on the Wi-Fi network of that name.
     */
    private static void join(Context context, String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both views are set: a connected TYPE_WIFI network in ConnectivityManager, and the SSID
        // in WifiManager's connection info.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void aWifiDevicesCodeJoinsItsAccessPointAndTheWizardSetsTheDeviceUpToItsCompletePage() throws Exception {
        // Two free ports, one for the maker server and one for the device server's HTTP port.
        // Try-with-resources closes both StandIns even when an assertion fails.
        int port = StandIn.freePort();
        int control = StandIn.freePort();
        try (StandIn server = StandIn.makerServer(port);
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control), "--device", DEVICE)) {
            IEzVuActivity hub = startScan(port);
            // The guide container being visible shows that the QR button opened the wizard.
            assertEquals(View.VISIBLE, hub.findViewById(R.id.guide_gragment).getVisibility());
            scan(hub, code("MiteNor-0A1B2C3D", "secret-pass"));
            // The maker server was asked about the scanned code, with the SSID passed through as
            // softap_ssid.
            assertTrue(waitForLog(server, "device_info.php").contains("softap_ssid=MiteNor-0A1B2C3D"));

            // The phone is offered the device's access point, and asked to pick it.
            WifiManager wifi = (WifiManager) hub.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Exactly one suggestion, carrying the decoded plain password. This shows the app
            // unsealed the P value built by code().
            List<WifiNetworkSuggestion> suggestions = wifi.getNetworkSuggestions();
            assertEquals(1, suggestions.size());
            assertEquals("MiteNor-0A1B2C3D", suggestions.get(0).getSsid());
            assertEquals("secret-pass", suggestions.get(0).getPassphrase());
            DialogFragment pick = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("GuidePickWifiDialog");
            // Next on the pick dialog has to start the system Wi-Fi picker for result.
            pick.getDialog().findViewById(R.id.iv_next).performClick();
            Intent picker = shadowOf(hub).getNextStartedActivityForResult().intent;
            assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, picker.getAction());
            // Joined before the picker's result arrives, so that when the app handles the result
            // the phone already reports the device's SSID.
            join(hub, "MiteNor-0A1B2C3D");
            shadowOf(hub).receiveResult(picker, Activity.RESULT_OK, null);
            work(300);
            TextView status = step(hub).getView().findViewById(R.id.text_connect_status);
            assertEquals("Connected to \"MiteNor-0A1B2C3D\"", status.getText().toString());

            // Next finds the device on its network and connects it; its settings page and pad follow.
            step(hub).getView().findViewById(R.id.button_done).performClick();
            waitForLog(device, "\"describe\"");
            until(() -> step(hub) instanceof SetupWizardFragment);
            assertEquals("MiteNor-0A1B2C3D", DeviceManager.getInstance().getDeviceInfo().getName());
            View page = step(hub).getView();
            String settings = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
            // The URL is built from the descriptor's ip and the control port.
            assertEquals("http://127.0.0.2:" + control + "/setting.html", settings);
            // Fetches the page directly, to show the device server itself serves it with the
            // device's name in it.
            try (InputStream served = new URL(settings).openStream()) {
                assertTrue(new String(served.readAllBytes(), "UTF-8").contains("MiteNor-0A1B2C3D"));
            }
            assertEquals(View.VISIBLE, page.findViewById(R.id.layout_guide_setup).getVisibility());
            page.findViewById(R.id.iv_setup_ok).performClick();
            // The log shows the sequence: settings set to 1 by OK, key 19 from the pad's up
            // button, and settings back to 0 when the pad's Next is tapped.
            waitForLog(device, "\"settings\", \"value\": 1");
            page.findViewById(R.id.btn_up).performClick();
            waitForLog(device, "\"key\", \"value\": 19");
            page.findViewById(R.id.iv_controlpad_next).performClick();
            waitForLog(device, "\"settings\", \"value\": 0");

            // The device is on Wi-Fi; this phone has no internet, so it goes on without, to the end.
            page.findViewById(R.id.iv_wifi_connnected).performClick();
            until(() -> page.findViewById(R.id.layout_network_unavilable).getVisibility() == View.VISIBLE);
            page.findViewById(R.id.iv_use_without_wifi).performClick();
            until(() -> step(hub) instanceof CompleteFragment);
            // step is read again for each tap, so the second Next goes to whatever page the first
            // one left.
            step(hub).getView().findViewById(R.id.iv_next).performClick();
            step(hub).getView().findViewById(R.id.iv_next).performClick();
            work(300);
            // GONE shows that the wizard has closed.
            assertEquals(View.GONE, hub.findViewById(R.id.guide_gragment).getVisibility());
        }
    }

    @Test
    public void withoutAUsableCodeTheManualGuidesDirectConnectFindsTheDeviceOnThePhonesNetwork() throws Exception {
        int port = StandIn.freePort();
        int control = StandIn.freePort();
        try (StandIn server = StandIn.makerServer(port);
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control), "--device", DEVICE)) {
            IEzVuActivity hub = startScan(port);
            // A code that names no vendor leads to the manual options.
            scan(hub, "http://setup.example/qr?softap_ssid=MiteNor-0A1B2C3D");
            // A code without a vendor still reaches the maker server with its SSID.
            assertTrue(waitForLog(server, "device_info.php").contains("softap_ssid=MiteNor-0A1B2C3D"));
            until(() -> step(hub) instanceof GuideOptionFragment);
            // The Wi-Fi device option must lead straight to DirectConnectFragment, which is
            // checked after 300 ms.
            step(hub).getView().findViewById(R.id.iv_wifi_device).performClick();
            work(300);
            assertTrue(step(hub) instanceof DirectConnectFragment);
            // The user joins the device's network in the phone's settings, and says so.
            join(hub, "MiteNor-0A1B2C3D");
            // Over five seconds of app time pass between joining and tapping Connected. The
            // projector test waits the same amount.
            work(5200);
            step(hub).getView().findViewById(R.id.iv_connected).performClick();
            waitForLog(device, "\"describe\"");
            until(() -> step(hub) instanceof SetupWizardFragment);
            assertEquals("MiteNor-0A1B2C3D", DeviceManager.getInstance().getDeviceInfo().getName());
            // Found at once, the device leaves no search to time out: its settings stay, and no
            // check of the network shows.
            work(3500);
            // INVISIBLE, not GONE, is what the page leaves when no network check was shown.
            assertEquals(View.INVISIBLE, step(hub).getView().findViewById(R.id.layout_check_same_network).getVisibility());
        }
    }

    @Test
    public void withInternetThePhoneIsOfferedSignInWhoseEndFinishesTheWizard() throws Exception {
        int port = StandIn.freePort();
        int control = StandIn.freePort();
        // This descriptor differs from DEVICE in its name and serial and has no capability field.
        // With it, the wizard goes to EzChannelSetupFragment instead of SetupWizardFragment.
        try (StandIn server = StandIn.makerServer(port);
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control),
                     "--device", "name=Projector-0E0F1011&ip=127.0.0.2&vendor=MiteNor&deviceid=0E0F1011&service=a1ffff")) {
            // The phone has internet: the check's ping is answered.
            RuntimeEnvironment.getApplication().getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).edit()
                    .putString("internet_check_address", "127.0.0.1").commit();
            IEzVuActivity hub = startScan(port);
            // A projector's code without its access point: the phone joins its network by hand.
            scan(hub, "http://setup.example/qr?vendor=MiteNor&softap_ssid=Projector-0E0F1011");
            until(() -> step(hub) instanceof DirectConnectFragment);
            join(hub, "Projector-0E0F1011");
            work(5200);
            step(hub).getView().findViewById(R.id.iv_connected).performClick();
            waitForLog(device, "\"describe\"");
            until(() -> step(hub) instanceof EzChannelSetupFragment);

            // The pager fills its pages after the fragment appears, so the test waits for
            // iv_confirm before tapping it.
            View pager = step(hub).getView().findViewById(R.id.guide_view_pager);
            until(() -> pager.findViewById(R.id.iv_confirm) != null);
            pager.findViewById(R.id.iv_confirm).performClick();
            // Confirm must start AccountLoginActivity for result, with needskip set to true.
            ShadowActivity.IntentForResult login = shadowOf(hub).getNextStartedActivityForResult();
            assertEquals(AccountLoginActivity.class.getName(), login.intent.getComponent().getClassName());
            assertTrue(login.intent.getBooleanExtra("needskip", false));
            // Returning result code 30002 to the hub moves the wizard on to the complete page.
            shadowOf(hub).receiveResult(login.intent, 30002, null);
            until(() -> step(hub) instanceof CompleteFragment);
        }
    }

    @Test
    public void codesOfDevicesThatTheAppDoesntSupportShowTheirMessageAndOkReturnsToTheList() throws Exception {
        int port = StandIn.freePort();
        // No device server is started here, because neither code gets as far as a device.
        try (StandIn server = StandIn.makerServer(port)) {
            IEzVuActivity hub = startScan(port);
            // Not the maker's device: the SSID has no serial.
            scan(hub, "http://setup.example/qr?vendor=MiteNor&softap_ssid=MiteNor");
            // The newest dialog is the app's alert, and its message is compared with the string
            // resource.
            AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(hub.getString(R.string.text_not_supported_dongle), shadowOf(message).getMessage().toString());
            // OK closes the wizard and leaves the connect list's dialog showing, which lets the
            // second scan start from that list.
            message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            work(300);
            assertEquals(View.GONE, hub.findViewById(R.id.guide_gragment).getVisibility());
            assertTrue(hub.getConnectFragment().getDialog().isShowing());

            hub.getConnectFragment().getDialog().findViewById(R.id.qr_button).performClick();
            work(1000);
            // An SSID of the MagicLink-plus-serial form gets its own message, not the one for an
            // SSID without a serial.
            scan(hub, "http://setup.example/qr?vendor=MiteNor&softap_ssid=MagicLink-0A1B2C3D");
            message = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(hub.getString(R.string.text_magiclink_is_not_supported), shadowOf(message).getMessage().toString());
        }
    }

    /**
     * The device's Bluetooth, as the phone's radio sees it: its set-up service, and each message
     * that the phone writes goes to the stand-in device, whose answers come back as notifications.
     */
    private static void beTheDevicesRadio(BluetoothDevice device, final int control) {
        // Takes the first GATT opened to this device, so the app must already have connected
        // before this is called.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // RPC_IN takes the phone's writes, and RPC_OUT carries the device's answers as
        // notifications. 00002902 is the Bluetooth Client Characteristic Configuration descriptor,
        // through which the phone turns notifications on.
        BluetoothGattService service = new BluetoothGattService(BleConnectionManager.SETUP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConnectionManager.RPC_IN,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        final BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(BleConnectionManager.RPC_OUT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        out.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(out);
        // Makes the service visible to the app's service discovery.
        shadowOf(gatt).addDiscoverableService(service);
        // The app's own callback is kept, and every event below is passed on to it.
        final BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
                phone.onConnectionStateChange(link, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt link, int status) {
                phone.onServicesDiscovered(link, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(link, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
                // The written value is read before the app's callback runs, so the message posted
                // is exactly what was written.
                byte[] message = characteristic.getValue();
                phone.onCharacteristicWrite(link, characteristic, status);
                try {
                    // Each written message is POSTed to the device server's /ble/rpc. The reply is
                    // a JSON array of answers.
                    HttpURLConnection rpc = (HttpURLConnection) new URL("http://127.0.0.2:" + control + "/ble/rpc").openConnection();
                    rpc.setRequestMethod("POST");
                    rpc.setDoOutput(true);
                    rpc.getOutputStream().write(message);
                    JSONArray answers = new JSONArray(new String(rpc.getInputStream().readAllBytes(), "UTF-8"));
                    // Each answer becomes its own notification on RPC_OUT, delivered in order. An
                    // empty array sends none.
                    for (int i = 0; i < answers.length(); i++) {
                        out.setValue(answers.get(i).toString().getBytes("UTF-8"));
                        phone.onCharacteristicChanged(link, out);
                    }
                } catch (Exception e) {
                    // Failures are wrapped in an AssertionError, so the test fails instead of the
                    // error going unnoticed.
                    throw new AssertionError(e);
                }
            }
        });
        // Runs after the wrapper is installed, so the app's connection handling already sees the
        // device's radio.
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    @Test
    public void aBluetoothDevicesCodeHandsItTheNetworkPickedOverBluetoothThenFindsItThere() throws Exception {
        int port = StandIn.freePort();
        int control = StandIn.freePort();
        try (StandIn server = StandIn.makerServer(port);
             StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(control), "--device", DEVICE + "&networks=Home")) {
            IEzVuActivity hub = startScan(port);
            // The phone is on Home, and a WPA2 scan result for Home is set. The Bluetooth screen
            // offers this network.
            join(hub, "Home");
            ScanResult home = new ScanResult();
            home.SSID = "Home";
            home.capabilities = "[WPA2-PSK-CCMP][ESS]";
            home.level = -55;
            shadowOf((WifiManager) hub.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(home));
            BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth must be on before the code with bt=b is scanned.
            shadowOf(radio).setEnabled(true);
            scan(hub, "http://setup.example/qr?vendor=MiteNor&softap_ssid=MiteNor-0A1B2C3D&bt=b");

            // The Bluetooth screen lists the maker's device (a name ending in 8 hex digits), not
            // others, and picks the one of the code.
            BluetoothDevice headphones = radio.getRemoteDevice("00:11:22:33:44:66");
            shadowOf(headphones).setName("Headphones");
            BluetoothDevice dongle = radio.getRemoteDevice("00:11:22:33:44:55");
            shadowOf(dongle).setName("MiteNor-0A1B2C3D");
            for (BluetoothDevice nearby : Arrays.asList(headphones, dongle)) {
                // Both devices show up in the LE scan, and the list is expected to keep only the
                // dongle.
                shadowOf(radio.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(nearby, null, -60, 0));
            }
            // The scan started BluetoothSearchActivity for result. It is built from that intent so
            // it gets the code's details.
            Intent search = shadowOf(hub).getNextStartedActivityForResult().intent;
            org.robolectric.android.controller.ActivityController<BluetoothSearchActivity> screen = Robolectric.buildActivity(BluetoothSearchActivity.class, search).setup();
            BluetoothSearchActivity bluetooth = screen.get();
            work(300);
            RecyclerView list = bluetooth.findViewById(R.id.list);
            assertEquals(1, list.getAdapter().getItemCount());
            // Runs after the screen has opened a GATT to the dongle, which beTheDevicesRadio
            // needs.
            beTheDevicesRadio(dongle, control);
            work(500);

            // The phone's network is offered; its password goes to the device over Bluetooth.
            assertEquals("Home", ((TextView) bluetooth.findViewById(R.id.tv_wifi_ssid)).getText().toString());
            ((EditText) bluetooth.findViewById(R.id.wifi_password_input)).setText("home-pass-1");
            bluetooth.findViewById(R.id.btn_connect_wifi).performClick();
            work(500);
            // The device server's log shows the SSID and password arrived over Bluetooth and that
            // it joined.
            assertTrue(waitForLog(device, "ble_connect_network").contains("\"ssid\": \"Home\", \"password\": \"home-pass-1\", \"joined\": true"));
            until(() -> bluetooth.findViewById(R.id.tv_connected_msg) != null);
            // Turned, the screen is made again with its fragments.
            BluetoothSearchActivity turned = screen.recreate().get();
            assertEquals("MiteNor-0A1B2C3D is on Wi-Fi now.", ((TextView) turned.findViewById(R.id.tv_connected_msg)).getText().toString());
            turned.findViewById(R.id.btn_done).performClick();
            // Done finishes the screen, and its result code is passed on to the hub below.
            assertTrue(turned.isFinishing());

            // Back in the wizard, the device is looked for on the phone's network and connected.
            shadowOf(hub).receiveResult(search, shadowOf(turned).getResultCode(), null);
            work(300);
            // Confirm starts the search on the phone's network, which the describe request in the
            // device log confirms.
            step(hub).getView().findViewById(R.id.iv_confirm).performClick();
            waitForLog(device, "\"describe\"");
            until(() -> step(hub) instanceof SetupWizardFragment);
        }
    }
}
