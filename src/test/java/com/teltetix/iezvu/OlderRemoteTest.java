package com.teltetix.iezvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.work;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.teltetix.ezdisplay.activity.MainActivity;
import com.teltetix.ezdisplay.activity.MainListFragment;
import com.teltetix.falcon.Falcon;
import com.teltetix.iezvu.activity.IEzVuActivityTest;
import com.teltetix.mitenor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import testing.StandIn;

/**
 * The older forms of the remote (IEzVuMainActivity, the device list MainActivity, and their tab
 * screen), which this version builds but doesn't open: started here as their own launcher would,
 * against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OlderRemoteTest {
    /**
     * Query-string device descriptor; its ip, name and srcvers are the same values the second test
     * passes by hand, and the third test expects the name "Old".
     */
    private static final String DEVICE = "name=Old&ip=127.0.0.5&vendor=MiteNor&deviceid=0A0B&srcvers=2.0&duration=3";
    /**
     * Prefix shared by the tab screen's extras and fragment tags, so TAB + "default_tab" is
     * "com.teltetix.remote.TabActivity.default_tab".
     */
    private static final String TAB = "com.teltetix.remote.TabActivity.";

    @Before
    public void searchThisMachine() {
        // Runs another test class's setup on a throwaway instance; the preference below uses
        // commit() so the flag is written before any activity reads it.
        new IEzVuActivityTest().searchThisMachine();
        // The stand-in's device is not at the devices' own network addresses.
        RuntimeEnvironment.getApplication().getSharedPreferences(MiracastFragment.TAG, Context.MODE_PRIVATE).edit()
                .putBoolean("any_address", true).commit();
    }

    @Test
    public void theRemoteFollowsTheDevicesServiceAndOpensATabOnceTheDeviceGivesItsScreen() throws Exception {
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", DEVICE)) {
            IEzVuMainActivity main = Robolectric.buildActivity(IEzVuMainActivity.class).setup().get();
            // Returns once the remote has queried the device's service; without the looper
            // pumping, the request would never be sent.
            device.waitForLog("query_service", () -> work(50));
            // Lets the device's reply be handled before the pager's starting page is checked.
            work(500);
            ViewPager pager = main.findViewById(R.id.pager);
            assertEquals(0, pager.getCurrentItem());

            // The DLNA page asks the device for DLNA; while it runs, the remote stays on its page.
            main.findViewById(R.id.dlna).performClick();
            assertTrue(device.waitForLog("\"service\"", () -> work(50)).contains("dlna"));
            work(500);
            // While DLNA runs, the pager moves to page 1, the miteNor button is disabled and the
            // DlnaAppList dialog is shown.
            assertEquals(1, pager.getCurrentItem());
            assertFalse(main.findViewById(R.id.miteNor).isEnabled());
            assertNotNull(main.getFragmentManager().findFragmentByTag("DlnaAppList"));
            ToggleButton toggle = main.getFragmentManager().findFragmentByTag("page1").getView().findViewById(R.id.on_off_button);
            assertTrue(toggle.isChecked());
            ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("DlnaAppList")).dismiss();
            // The dialog is dismissed first; clicking the still-checked toggle then turns DLNA
            // off, and after 1500 ms the pager is back on page 0.
            toggle.performClick();
            work(1500);
            assertEquals(0, pager.getCurrentItem());
            assertTrue(main.findViewById(R.id.miteNor).isEnabled());

            // A dashboard button opens the tab screen once the device grants its screen.
            main.getFragmentManager().findFragmentByTag("page0").getView().findViewById(R.id.video).performClick();
            // Covers the screen request and the device's grant, since the tab screen is only
            // started after the grant.
            work(3000);
            // Reads the activity the shadow recorded as started for result; it is null when none
            // has been started, which the third test relies on.
            Intent tabs = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
            // The default-tab extra is the same tag the second test uses to find the media
            // fragment.
            assertEquals(TAB + "media_streaming", tabs.getStringExtra(TAB + "default_tab"));
            assertEquals("video", tabs.getStringExtra("sub_function"));
            assertTrue(device.waitForLog("\"display\"", () -> work(50)).contains("\"allowed\": true"));
        }
    }

    @Test
    public void theTabScreensMediaTabPlaysAPickedVideoOnTheDevice() throws Exception {
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()), "--device", DEVICE)) {
            // Built by hand from DEVICE's address, name and srcvers, because no device list runs
            // in this test to supply it.
            Falcon.ProjectorInfo projector = new Falcon.ProjectorInfo(InetAddress.getByName("127.0.0.5"), Falcon.DISPLAY_PORT, "Old", new JSONObject().put("srcvers", "2.0"));
            Intent intent = new Intent().putExtra(TAB + "server_version", "2.0").putExtra(TAB + "server_address", "127.0.0.5")
                    .putExtra(TAB + "ez_display_port_number", Falcon.DISPLAY_PORT).putExtra(TAB + "projector_info", projector);
            // TabActivity is built straight from this intent, with no launcher in between.
            TabActivity tabs = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
            // The device shows the start picture while nothing plays.
            device.waitForLog("jpeg", () -> work(50));
            MediaStreamingMainFragment media = (MediaStreamingMainFragment) tabs.getFragmentManager().findFragmentByTag(TAB + "media_streaming");
            media.getView().findViewById(R.id.video_button).performClick();
            // Only the picker intent's type is checked; the test supplies the picker's answer
            // itself below.
            assertEquals("video/*", shadowOf(tabs).getNextStartedActivityForResult().intent.getType());
            // A 2048-byte file of zeros; only its name is matched in the device's fetch log.
            File video = File.createTempFile("clip", ".mp4");
            try (FileOutputStream out = new FileOutputStream(video)) {
                out.write(new byte[2048]);
            }
            // Calls the fragment's result handler directly with request code 430 and a file: URI,
            // in place of a real picker returning.
            media.onActivityResult(430, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
            // The device fetches the file from the app's media server and reports its time.
            assertTrue(device.waitForLog("fetch", () -> work(50)).contains(video.getName()));
            work(2000);
            // After 2000 ms of pumping, the elapsed-time label must have moved past "0:00", so the
            // device's reported time reached the screen.
            assertNotEquals("0:00", ((TextView) tabs.findViewById(R.id.textView_elapse)).getText().toString());
            tabs.findViewById(R.id.button_volume_up).performClick();
            // The device's logged volume request must contain 60.
            assertTrue(device.waitForLog("volume", () -> work(50)).contains("60"));
        }
    }

    @Test
    public void theOlderDeviceListAsksAPasscodeUntilItIsRightThenOpensTheTabScreen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network to the app before MainActivity starts.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (StandIn device = new StandIn("device_server.py", "--http-port", String.valueOf(StandIn.freePort()),
                "--device", DEVICE, "--device", "name=Locked&ip=127.0.0.6&vendor=MiteNor&deviceid=0A0C&passcode=1234")) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            work(2000);
            MainListFragment list = (MainListFragment) main.getFragmentManager().findFragmentById(com.teltetix.ezdisplay.R.id.main_list);
            // The list is expected to hold "Locked" first and "Old" second.
            assertEquals("Locked", list.getProjector(0).getProjectorName());
            assertEquals("Old", list.getProjector(1).getProjectorName());
            // The list's first row is its pull-to-refresh header.
            list.onListItemClick(list.getListView(), null, 1, 0);
            // A wrong passcode brings up NonCancelableDialogFragment; pressing its positive button
            // must leave the activity open and show the passcode dialog again.
            main.onPasscodeEntered("0000", null);
            work(500);
            android.app.DialogFragment wrong = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("NonCancelableDialogFragment");
            ((android.app.AlertDialog) wrong.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            work(500);
            assertFalse(main.isFinishing());
            assertNotNull(main.getFragmentManager().findFragmentByTag("passcodeDialogFragment"));
            main.onPasscodeEntered("1234", null);
            // The device's answer is awaited off the main thread.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
            work(1000);
            Intent tabs = shadowOf(main).getNextStartedActivityForResult().intent;
            // The started tab screen is given the locked device's address.
            assertEquals("127.0.0.6", tabs.getStringExtra(TAB + "server_address"));
            // The display request the device logged names "Locked".
            assertTrue(device.waitForLog("\"display\"", () -> work(50)).contains("Locked"));
        }
    }
}
