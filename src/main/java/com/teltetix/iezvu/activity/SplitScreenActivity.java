/*
 * Seven buttons, listed in BUTTON_IDS and described by SplitLayout, stand for the one-, two- and
 * four-slot layouts, and selectedSlot records the single highlighted one. A click swaps the
 * highlight and asks the API manager for authorization with that layout's two numbers. The first
 * resume and every positionDidChange callback turn the device's reported count and position into a
 * button through slotIndex. The activity listens for display events only between onResume and
 * onPause, and each pause saves the seconds spent since the last resume.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.plugin.ServiceFunc;
import usage.UsageTracker;

import com.teltetix.androidkit.mitenor.AuthorizationApi;
import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.MediaPlayerApi;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.service.ScreenCastService;

import account.HostControlGateway;
import device.DeviceManager;
import app.service.ServiceBitmask;
import app.util2.StreamingHelper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Lets the user pick a split-screen slot on the receiver and keeps the selected
 * slot in sync with the position reported by the display.
 */
public class SplitScreenActivity extends Activity implements DisplayApi.DisplayListener {
    // Content area
    private LinearLayout contentLayout = null;
    private Button disconnectButton;
    /**
     * Order matters: slotIndex reads this array at count plus position minus 2, so count 1 takes
     * index 0, count 2 indexes 1 and 2, and count 4 indexes 3 to 6.
     */
    private static final int[] BUTTON_IDS = {
            R.id.id_split_btn_1_1,
            R.id.id_split_btn_2_1,
            R.id.id_split_btn_2_2,
            R.id.id_split_btn_4_1,
            R.id.id_split_btn_4_2,
            R.id.id_split_btn_4_3,
            R.id.id_split_btn_4_4
    };
    private SplitButtonClickListener clickListener = null;

    /**
     * Null until the first click or reported position; after that, the layout whose button shows
     * its solid background and whose background is reset when another is chosen.
     */
    private SplitLayout selectedSlot = null;
    /**
     * Seconds of elapsedRealtime at the last onResume, the starting point for reportUsedTime.
     */
    private long startTimeSeconds = 0;

    /**
     * Maps each button's resource id, boxed as Integer, to its View; setupViews fills it so a
     * highlight change can find a button from a SplitLayout.
     */
    private HashMap buttonViews = new HashMap<>();

    /**
     * Called from onResume; it restarts the standby image every time, but the display read inside
     * runs only once per instance.
     */
    private void refreshSplitState() {
        syncSplitFromDisplay();
    }

    private void syncSplitFromDisplay() {
        StreamingHelper.startStandbyImage(this);

        // layoutPosted is never reset, so only the first resume reads the split from
        // DeviceManager; later changes arrive through positionDidChange.
        if (!layoutPosted) {
            layoutPosted = true;
            contentLayout.post(new Runnable() {
                public void run() {
                    final int row = DeviceManager.getInstance().getSplitCount();
                    final int col = DeviceManager.getInstance().getSplitPosition();

                    final int buttonId = slotIndex(row, col);
                    // A count and position outside the seven known slots give -1 and leave every
                    // button as it is; unlike positionDidChange, this path clears no earlier
                    // highlight.
                    if (buttonId != -1) {
                        selectedSlot = SplitLayout.fromButtonId(buttonId);
                        View selectedView = (View) buttonViews.get(selectedSlot.buttonId);
                        selectedView.setBackgroundResource(selectedSlot.backgroundRes);
                    }
                }
            });
        }
    }

    /**
     * Per-button data: id, solid and transparent backgrounds, and the two numbers passed to
     * requestAuthorization. For example, SPLIT_BUTTON_4_3 passes 4 as columns and 3 as rows.
     */
    private enum SplitLayout {
        SPLIT_BUTTON_4_1(R.id.id_split_btn_4_1, R.drawable.bg_split_btn_4_1, R.drawable.bg_split_btn_4_1_transparent, 4, 1),
        SPLIT_BUTTON_4_2(R.id.id_split_btn_4_2, R.drawable.bg_split_btn_4_2, R.drawable.bg_split_btn_4_1_transparent, 4, 2),
        SPLIT_BUTTON_4_3(R.id.id_split_btn_4_3, R.drawable.bg_split_btn_4_3, R.drawable.bg_split_btn_4_1_transparent, 4, 3),
        SPLIT_BUTTON_4_4(R.id.id_split_btn_4_4, R.drawable.bg_split_btn_4_4, R.drawable.bg_split_btn_4_1_transparent, 4, 4),
        SPLIT_BUTTON_2_1(R.id.id_split_btn_2_1, R.drawable.bg_split_btn_2_1, R.drawable.bg_split_btn_2_1_transparent, 2, 1),
        SPLIT_BUTTON_2_2(R.id.id_split_btn_2_2, R.drawable.bg_split_btn_2_2, R.drawable.bg_split_btn_2_1_transparent, 2, 2),
        SPLIT_BUTTON_1_1(R.id.id_split_btn_1_1, R.drawable.bg_split_btn_1_1, R.drawable.bg_split_btn_1_1_transparent, 1, 1),
        /**
         * Returned by fromButtonId for any id outside the seven buttons; all its values are 0.
         */
        DUMMY_BUTTON(0, 0, 0, 0, 0);

        public final int buttonId;
        public final int backgroundRes;
        /**
         * Every four-slot entry shares the 4_1 transparent drawable, and both two-slot entries
         * share the 2_1 one.
         */
        public final int transparentBackgroundRes;
        public final int columns;
        public final int rows;

        SplitLayout(int buttonId, int backgroundRes, int transparentBackgroundRes, int columns, int rows) {
            this.buttonId = buttonId;
            this.transparentBackgroundRes = transparentBackgroundRes;
            this.backgroundRes = backgroundRes;
            this.columns = columns;
            this.rows = rows;
        }

        public static SplitLayout fromButtonId(int id) {
            if (id == R.id.id_split_btn_4_1) {
                return SPLIT_BUTTON_4_1;
            } else if (id == R.id.id_split_btn_4_2) {
                return SPLIT_BUTTON_4_2;
            } else if (id == R.id.id_split_btn_4_3) {
                return SPLIT_BUTTON_4_3;
            } else if (id == R.id.id_split_btn_4_4) {
                return SPLIT_BUTTON_4_4;
            } else if (id == R.id.id_split_btn_2_1) {
                return SPLIT_BUTTON_2_1;
            } else if (id == R.id.id_split_btn_2_2) {
                return SPLIT_BUTTON_2_2;
            } else if (id == R.id.id_split_btn_1_1) {
                return SPLIT_BUTTON_1_1;
            }
            return DUMMY_BUTTON;
        }
    }

    /**
     * Clears the old highlight before replacing selectedSlot, so at most one button is solid at a
     * time, then requests the new layout. With 2_1 selected, tapping 4_2 turns 2_1 transparent and
     * 4_2 solid and calls requestAuthorization(4, 2).
     */
    private class SplitButtonClickListener
            implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (selectedSlot != null) {
                View prevView = (View) buttonViews.get(selectedSlot.buttonId);
                prevView.setBackgroundResource(selectedSlot.transparentBackgroundRes);
            }

            selectedSlot = SplitLayout.fromButtonId(view.getId());
            view.setBackgroundResource(selectedSlot.backgroundRes);

            requestAuthorization(selectedSlot.columns, selectedSlot.rows);
        }
    }

    /**
     * Attaches the shared click listener and fills buttonViews for all seven ids; it must run
     * after setContentView and before any highlight change, since those look views up in
     * buttonViews.
     */
    private void setupViews() {
        clickListener = new SplitButtonClickListener();
        for (int i = 0; i < BUTTON_IDS.length; ++i) {
            View btn = findViewById(BUTTON_IDS[i]);
            btn.setOnClickListener(clickListener);
            buttonViews.put(BUTTON_IDS[i], btn);
        }

        contentLayout = (LinearLayout) findViewById(R.id.content);
        // Sets the first direction of contentLayout; onConfigurationChanged keeps it in step
        // afterwards.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }

        disconnectButton = (Button) findViewById(R.id.id_disconnect_all_button);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HostControlGateway gateway = HostControlGateway.getInstance();
                // With no gateway instance the tap does nothing and the screen stays open;
                // otherwise the teardown runs in order and finish comes last.
                if (gateway != null) {
                    Toast.makeText(SplitScreenActivity.this, "disconnect all", Toast.LENGTH_SHORT).show();
                    gateway.disconnectAll();
                    DeviceManager.getInstance().getApiManager().stopMirror();
                    DeviceManager.getInstance().getApiManager().disconnectAuthorization();
                    stopMirrorService();
                    finish();
                }
            }
        });
    }

    /**
     * Uses the activity stored in DeviceManager as Context, as ModeSelectionActivity sets it in
     * onCreate, and sends the stop-mirror action to ScreenCastService through startService.
     */
    private void stopMirrorService() {
        Context context = DeviceManager.getInstance().getActivity();
        Intent receiverIntent = new Intent(context, ScreenCastService.class);
        receiverIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        context.startService(receiverIntent);
    }

    /**
     * A grant restarts the standby image; a denial leaves the new highlight in place.
     */
    private void requestAuthorization(int c, int r) {
        DeviceManager deviceManager = DeviceManager.getInstance();
        deviceManager.getApiManager().connectWithListener(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi api, int column, int row) {
                StreamingHelper.startStandbyImage(SplitScreenActivity.this);
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
                // Do nothing
            }
        }, c, r);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clickListener = null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait change the direction; any other orientation value keeps the
        // current one.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_split_screen);
        setupViews();
        // A media stream that is playing or paused blocks this screen: the dialog closes only
        // through its positive button, which finishes the activity.
        if (DeviceManager.getInstance().getApiManager() != null) {
            if (DeviceManager.getInstance().getApiManager().streamerState() == MediaPlayerApi.State.PLAYING ||
                    DeviceManager.getInstance().getApiManager().streamerState() == MediaPlayerApi.State.PAUSED) {
                final NonCancelableDialogFragment dialog = NonCancelableDialogFragment.newInstanceWithResTitle(
                        R.string.title_media_streaming,
                        getString(R.string.message_streaming_occupied_by_other_streaming),
                        android.R.drawable.ic_dialog_alert);
                dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        finish();
                    }
                });
                dialog.show(getFragmentManager(), "NonCancelableDialogFragment");
            }
        }
    }

    // DisplayApi.DisplayListener
    @Override
    public void roleDidChange(DisplayApi api, DisplayApi.Role role) {
    }

    @Override
    public void remoteRequestToDisconnect(DisplayApi api) {
        // With window focus the user gets only an info dialog and mirroring keeps running; without
        // focus, mirroring and authorization end and the activity closes.
        if (hasWindowFocus()) {
            final NonCancelableDialogFragment dialog = NonCancelableDialogFragment.newInstanceWithResTitle(
                    0,
                    getString(R.string.message_casting_stopped_by_projector),
                    android.R.drawable.ic_dialog_info);
            dialog.show(getFragmentManager(), "stoppedByProjectorAlert");
        } else {
            DeviceManager.getInstance().getApiManager().stopMirror();
            DeviceManager.getInstance().getApiManager().disconnectAuthorization();
            finish();
        }
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi api, int i, int i1) {

    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi api) {

    }

    /**
     * The standby image restarts on every position report, and the highlight swap is posted to
     * contentLayout so it runs on the UI thread, whatever thread delivers the callback.
     */
    @Override
    public void positionDidChange(DisplayApi api, final int row, final int col) {
        StreamingHelper.startStandbyImage(this);

        contentLayout.post(new Runnable() {
            public void run() {
                final int buttonId = slotIndex(row, col);
                if (buttonId != -1) {
                    if (selectedSlot != null) {
                        View prevView = (View) buttonViews.get(selectedSlot.buttonId);
                        prevView.setBackgroundResource(selectedSlot.transparentBackgroundRes);
                    }

                    selectedSlot = SplitLayout.fromButtonId(buttonId);
                    View selectedView = (View) buttonViews.get(selectedSlot.buttonId);
                    selectedView.setBackgroundResource(selectedSlot.backgroundRes);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener here pairs with addDisplayListener in onResume, so display
        // callbacks reach only a resumed screen.
        final DeviceManager deviceManager = DeviceManager.getInstance();
        deviceManager.getApiManager().removeDisplayListener(this);
        reportUsedTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshSplitState runs before the listener is added, and startTimeSeconds is reset last,
        // so each resume starts a new timing period.
        refreshSplitState();
        DeviceManager deviceManager = DeviceManager.getInstance();
        deviceManager.getApiManager().addDisplayListener(this);
        startTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime());
    }

    /**
     * Saves the seconds between the last resume and this pause under the split-screen service,
     * tagged with the class name of the device info object. Resuming at 1200 s and pausing at 1290
     * s of elapsedRealtime saves 90.
     */
    private void reportUsedTime() {
        ServiceFunc usageTracker = UsageTracker.getServiceFunc(ServiceBitmask.Service2.SERVICE_SPLIT_SCREEN.getFunctionClass());
        long endTime =  TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime());
        usageTracker.saveUsedTime(getApplicationContext(), endTime - startTimeSeconds, DeviceManager.getInstance().getDeviceInfo().getClass().toString());
    }

    private boolean layoutPosted = false;
    /**
     * Count 4 at position 3 gives 4 + 3 - 2 = 5, BUTTON_IDS[5], the 4_3 button; count 2 at
     * position 2 gives index 2, the 2_2 button. Any sum outside 0 to 6 returns -1.
     */
    private int slotIndex(int r, int c) {
        int idx = r + c - 2;
        if (idx >= 0 && idx <= 6) {
            return BUTTON_IDS[idx];
        }
        return -1;
    }
}
