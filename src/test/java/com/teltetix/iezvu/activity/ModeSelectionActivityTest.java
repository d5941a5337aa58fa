package com.teltetix.iezvu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.teltetix.mitenor.R;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testing.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ModeSelectionActivityTest {

    /**
     * Opens the same named preferences file the activity reads, so whatever a test writes here
     * before start() is what the activity sees when it is created.
     */
    private static SharedPreferences settings() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE);
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so its launch logic has
     * already run when it is returned. A null intent gives a launch with no extras.
     */
    private static ModeSelectionActivity start(Intent intent) {
        return Robolectric.buildActivity(ModeSelectionActivity.class, intent).setup().get();
    }

    /** Waits for the version check to answer and returns the hint it leaves. */
    private static String hintAfterCheck(ModeSelectionActivity activity) throws InterruptedException {
        TextView hint = activity.findViewById(R.id.ezscreen_service_name);
        String placeholder = "MiteNor screen activation requires internet access";
        // The loop stops when the text differs from the pre-check text or after 20 seconds. On
        // timeout it returns the unchanged text, so the caller's assertion fails on that text
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (placeholder.contentEquals(hint.getText()) && System.currentTimeMillis() < end) {
            // Sleeping lets the background request move on in real time. Idling the main looper
            // then runs any result it posted back, which is what rewrites the hint.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return hint.getText().toString();
    }

    /** Points the version check at a port of this machine where nothing listens. */
    @Before
    public void pointAtThisMachine() throws Exception {
        // commit() writes synchronously, so the URL is stored before any test starts the activity.
        // With nothing listening there, the check gets no answer, which
        // noAnswerGivesTheNetworkHint relies on.
        settings().edit().putString("server_base_url", "http://127.0.0.1:" + StandIn.freePort()).commit();
    }

    @Test
    public void showsTheModesThatFeatureFlagsEnable() {
        ModeSelectionActivity activity = start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mitenor_activity_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wire_activity_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offline_activity_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ezchannel_activity_button).getVisibility());
        // Only the Miracode button is expected hidden; every other mode and the screen icon stay
        // visible.
        assertEquals(View.GONE, activity.findViewById(R.id.miracode_activity_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ezscreen_icon).getVisibility());
    }

    @Test
    public void modeButtonsOpenTheirScreens() {
        ModeSelectionActivity activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        // Each pair is a button id and the mode extra its click must carry: 0, 4 and 2. All three
        // open the same activity with the same request code.
        int[][] modes = {{R.id.mitenor_activity_button, 0}, {R.id.wire_activity_button, 4}, {R.id.offline_activity_button, 2}};
        for (int[] mode : modes) {
            activity.findViewById(mode[0]).performClick();
            // Reading the next started activity removes it from the shadow's queue, so each loop
            // pass sees only the start caused by its own click.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(IEzVuActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(mode[1], started.intent.getIntExtra("com.teltetix.iezvu.mode_selection", -1));
            assertEquals(429985, started.requestCode);
        }
        activity.findViewById(R.id.ezchannel_activity_button).performClick();
        assertEquals(EZChannelActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Miracode has no branch: a tap starts nothing.
        activity.findViewById(R.id.miracode_activity_button).performClick();
        assertEquals(null, shadow.getNextStartedActivityForResult());
    }

    @Test
    public void startTypeOneOpensWireModeOnceAndWifiResultOpensSettings() {
        // Launching with "start type" 1 makes the activity start wire mode (mode extra 4) by
        // itself during setup, with no click.
        ModeSelectionActivity activity = start(new Intent().putExtra("start type", 1));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(4, shadow.getNextStartedActivity().getIntExtra("com.teltetix.iezvu.mode_selection", -1));
        // A second pause and resume must not relaunch wire mode. The automatic start happens once
        // per activity instance, so the queue stays empty.
        activity.onPause();
        activity.onResume();
        assertEquals(null, shadow.getNextStartedActivity());

        // When result code 422956 comes back for the hub's intent, the screen opens the system
        // Wi-Fi settings.
        shadow.receiveResult(new Intent(activity, IEzVuActivity.class), 422956, null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void termsOpenTheTermsOfUse() {
        ModeSelectionActivity activity = start(null);
        activity.findViewById(R.id.term_of_use_textview).performClick();
        // Idling runs the posted work, so the dialog the click shows exists before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.term_of_use_content), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        ModeSelectionActivity activity = start(null);
        // The first back press is declined with the negative button, so the dialog closes and the
        // activity keeps running. The second is accepted with the positive button, which finishes
        // the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenServiceHintFollowsTheServersAnswer() throws Exception {
        int port = StandIn.freePort();
        settings().edit().putString("server_base_url", "http://127.0.0.1:" + port).commit();
        try (StandIn server = StandIn.makerServer(port, "--min-version", "1.0")) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ezscreen_launch_hint), hintAfterCheck(start(null)));
            String request = Files.readAllLines(server.log.toPath()).get(0);
            assertTrue(request, request.contains("/upgrade/ezscreen/AppServiceQuery.php") && request.contains("mitenor-bundle-ezscreen"));
        }
        try (StandIn server = StandIn.makerServer(port, "--min-version", "99")) {
            // With a minimum of 99 the same check yields the update hint instead.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ezscreen_update_hint), hintAfterCheck(start(null)));
        }
    }

    @Test
    public void noAnswerGivesTheNetworkHint() throws Exception {
        // Nothing listens on the port set in @Before, so the check gets no answer and the network
        // hint replaces the pre-check text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ezscreen_network_hint), hintAfterCheck(start(null)));
    }

    @Test
    public void holdingTheLogoTogglesDebugMode() {
        ModeSelectionActivity activity = start(null);
        View logo = activity.findViewById(R.id.mitenor_happy);
        // All events share one timestamp; the hold time comes from idleFor advancing the looper
        // clock, not from the event times.
        long now = SystemClock.uptimeMillis();

        // Released after one second: nothing changes.
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling five more seconds after the release shows that the up event cancelled the timer
        // the down event started, rather than the timer simply not being due yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(settings().getBoolean("mitenor_debug_mode", false));

        // Held for four seconds: debug mode turns on, and the next hold turns it off.
        for (boolean expected : new boolean[]{true, false}) {
            // No ACTION_UP follows either hold. The second ACTION_DOWN alone starts a new
            // four-second timer, which flips the stored flag back to false.
            logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(expected, settings().getBoolean("mitenor_debug_mode", false));
            // The toast reports the state just stored, so its text alternates with the flag.
            assertEquals(expected ? "Debug mode is enabled." : "Debug mode is disabled.", ShadowToast.getTextOfLatestToast());
        }
    }
}
