/*
 * A launcher screen that offers one button per connection mode and starts the matching screen for
 * result, always with request code 429985. initViews shows each mode button only when its
 * FeatureFlags check passes and routes clicks through ModeClickListener. That listener puts mode
 * 0, 4 or 2 into the "com.teltetix.iezvu.mode_selection" extra for IEzVuActivity, or opens
 * EZChannelActivity. Each resume logs a screen view, may POST an upgrade query whose
 * VersionCheckTask result sets the service-name hint, and re-reports or requests the FCM
 * registration. A start type of 1 in the launch intent makes the next resume go straight into mode
 * 4, and holding the logo for four seconds flips the "mitenor_debug_mode" setting.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.ExitDialog;
import com.teltetix.iezvu.TermOfUseDialog;
import com.teltetix.iezvu.cloudmessage.FcmUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import account.MiteNorUrls;
import analytics.GaTracker;
import app.config.FeatureFlags;
import device.DeviceManager;
import app.report.FcmRegistrationTask;
import app.util.DeviceUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class ModeSelectionActivity extends Activity {
    private final static String TAG = ModeSelectionActivity.class.toString();
    private TextView mServiceName;
    /**
     * Holds the most recent VersionCheckTask; checkForUpgrade replaces it on every call, so each
     * resume that passes the flag check starts a new request.
     */
    private AsyncTask mAsyncTask;
    /**
     * Two texts for the version label; a tap on the label swaps between index 0 and index 1, and
     * initViews shows index 0 first.
     */
    private String[] mVersionStr = {"", ""};
    private TextView mVerIdTxt;

    /**
     * Copied from the launch intent's "start type" extra in onCreate; onResume resets it to 0
     * after acting on 1, so the automatic mode-4 launch runs once per onCreate.
     */
    private int mStartType = 0;
    /**
     * Last VersionCheckTask outcome: 0 for a failed request or unreadable reply, 1 when the server
     * reports isEnable true, 2 when it reports false or omits it, 3 when the task was cancelled
     * before sending.
     */
    private Integer mCheckResult = 0;

    /**
     * This is read on every check, so switching debug mode changes the host on the next resume
     * without a restart. MiteNorUrls picks the host, or the one that the settings name.
     */
    private String getServerBaseUrl() {
        return MiteNorUrls.getServerBaseUrl(this);
    }
    /**
     * Reads the same "MiteNorSettings" key that the logo long-press toggle writes, defaulting to
     * false when the key was never stored.
     */
    private boolean isDebugMode() {
        return (getSharedPreferences("MiteNorSettings", Context.MODE_PRIVATE).getBoolean("mitenor_debug_mode", false));
    }

    /**
     * Must run after setContentView, since every lookup here needs the mode_selection layout; one
     * ModeClickListener instance serves all mode buttons and tells them apart by view id.
     */
    private void initViews() {
        final ImageButton mitenorActivityBtn = (ImageButton) findViewById(R.id.mitenor_activity_button);
        final ImageButton wireActivityBtn = (ImageButton) findViewById(R.id.wire_activity_button);
        final ImageButton offlineActivityBtn = (ImageButton) findViewById(R.id.offline_activity_button);
        final ImageButton ezChannelActivityBtn = (ImageButton)findViewById(R.id.ezchannel_activity_button);
        // Each flag can only make its button visible; nothing in this method hides these buttons,
        // so with a flag off the button keeps the visibility it was inflated with.
        if(FeatureFlags.isWireModeEnabled()) {
            wireActivityBtn.setVisibility(View.VISIBLE);
        }
        if(FeatureFlags.isEzChannelEnabled()) {
            ezChannelActivityBtn.setVisibility(View.VISIBLE);
        }
        final ImageButton miracodeActivityBtn = (ImageButton) findViewById(R.id.miracode_activity_button);
        if (FeatureFlags.isMiracodeEnabled()) {
            miracodeActivityBtn.setVisibility(View.VISIBLE);
        }
        if(FeatureFlags.isOfflineModeEnabled()) {
            offlineActivityBtn.setVisibility(View.VISIBLE);
        }
        final View ezscreenIcon = findViewById(R.id.ezscreen_icon);
        ModeClickListener clickListener = new ModeClickListener();
        ezscreenIcon.setOnClickListener(clickListener);
        mitenorActivityBtn.setOnClickListener(clickListener);
        wireActivityBtn.setOnClickListener(clickListener);
        miracodeActivityBtn.setOnClickListener(clickListener);
        offlineActivityBtn.setOnClickListener(clickListener);
        ezChannelActivityBtn.setOnClickListener(clickListener);
        mServiceName = (TextView) findViewById(R.id.ezscreen_service_name);
        // Starting text only; once VersionCheckTask finishes, showResultHint replaces it with a
        // string resource.
        mServiceName.setText("MiteNor screen activation requires internet access");
        final View termOfUse = findViewById(R.id.term_of_use_textview);
        termOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermOfUseDialog termOfUseDialog = new TermOfUseDialog();
                termOfUseDialog.show(getFragmentManager(), "");
            }
        });

        // With the EzScreen flag off both the icon and its hint leave the layout (GONE), and
        // onResume also skips the upgrade query.
        if (!FeatureFlags.isEzScreenEnabled()) {
            ezscreenIcon.setVisibility(View.GONE);
            mServiceName.setVisibility(View.GONE);
        }
        mVerIdTxt = (TextView) findViewById(R.id.ver_text);
        mVerIdTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVersionText();
            }
        });
        mVerIdTxt.setText(mVersionStr[0]);

        // holding the logo for the delay toggles debug mode
        findViewById(R.id.mitenor_happy).setOnTouchListener(new View.OnTouchListener() {
            // Milliseconds the finger must stay down before the debug setting flips; a press held
            // 4000 ms or longer toggles it, a shorter one does not.
            private int delay = 4000;
            private DelayedDebugToggle pendingDelay;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press schedules a fresh DelayedDebugToggle on a Handler bound to the UI
                // thread, so the toggle later runs on that thread and can show a Toast.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pendingDelay = new DelayedDebugToggle();
                    new Handler().postDelayed(pendingDelay, delay);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (pendingDelay != null) {
                        // Cancelling only sets a flag; the runnable still fires after the delay
                        // but returns without touching the setting. Release after 1500 ms: cancel
                        // at 1500, run at 4000 sees canceled and exits.
                        pendingDelay.cancel();
                    }
                }
                // Returning true claims the gesture, which is what lets this listener receive the
                // later ACTION_UP of the same press.
                return true;
            }

            class DelayedDebugToggle implements Runnable {
                private boolean canceled = false;

                public void cancel() {
                    this.canceled = true;
                }

                @Override
                public void run() {
                    if (canceled) {
                        return;
                    }
                    SharedPreferences sharedPref = getSharedPreferences("MiteNorSettings", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    boolean isInDebugMode = sharedPref.getBoolean("mitenor_debug_mode", false);
                    boolean changeToDebugMode = !isInDebugMode;
                    // The toast names the new state, so it is chosen from the old value: stored
                    // false shows "enabled" and then writes true.
                    if (isInDebugMode == false) {
                        Toast.makeText(ModeSelectionActivity.this, "Debug mode is enabled.", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(ModeSelectionActivity.this, "Debug mode is disabled.", Toast.LENGTH_LONG)
                                .show();
                    }
                    editor.putBoolean("mitenor_debug_mode", changeToDebugMode);
                    // commit writes synchronously, so the next getServerBaseUrl or isDebugMode
                    // call already sees the new value.
                    editor.commit();
                }
            }
        });
    }

    /**
     * The back key never closes this screen directly; it opens ExitDialog, and only that dialog's
     * exit choice calls finish.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mode_selection);
        // Phones are locked to portrait; tablets keep whatever orientation the system picks.
        if (!(DeviceUtils.isTablet(this))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initViews();
        // Registers this activity with the shared DeviceManager, whose stored activity
        // SplitScreenActivity later uses as a Context.
        DeviceManager.getInstance().setActivity(ModeSelectionActivity.this);

        // A missing extra gives 0, which means no automatic launch.
        mStartType = getIntent().getIntExtra("start type", 0);
        // A page that another app hands the app (HelpActivity2, the USB mirror's help) goes to the
        // hub with its mode.
        if (savedInstanceState == null && getIntent().hasExtra("web shared bundle")) {
            // The null saved-state check forwards the page only on a fresh launch, so a recreation
            // after rotation does not open IEzVuActivity a second time; all launch extras are
            // copied across.
            startActivityForResult(new Intent(getApplicationContext(), IEzVuActivity.class).putExtras(getIntent()), 429985);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GaTracker.sendScreenView("mitenor/mode_selection");

        // Both flags must be on; with either off the hint keeps its current text.
        if (FeatureFlags.isEzScreenQueryEnabled() && FeatureFlags.isEzScreenEnabled()) {
            checkForUpgrade();
        }

        {
            // check FCM registration
            String registrationId = FcmUtility.getRegistrationId(this);
            // A stored registration id is re-sent through FcmRegistrationTask on every resume;
            // without one, registration is tried only when Play Services are available, and
            // otherwise nothing happens.
            if (registrationId != null) {
                FcmRegistrationTask registrationTask = new FcmRegistrationTask();
                registrationTask.setContext(this);
                registrationTask.execute();
            } else {
                if (FcmUtility.isPlayServicesAvailable(this)) {
                    // register this application with FCM
                    FcmUtility registrationService = new FcmUtility(this);
                    registrationService.register();
                }
            }
        }
        if (mStartType == 1) {
            // Reset before launching so that coming back from IEzVuActivity does not start mode 4
            // again.
            mStartType = 0;
            final Intent intentToStartEzVu = new Intent();
            intentToStartEzVu.setClass(getApplicationContext(), IEzVuActivity.class);
            // Same mode value 4 and tethering screen view as the wire button in ModeClickListener.
            intentToStartEzVu.putExtra("com.teltetix.iezvu.mode_selection", 4);
            //GA
            {
                GaTracker.sendScreenView("mitenor/tethering");
            }
            ModeSelectionActivity.this.startActivityForResult(intentToStartEzVu, 429985);
        }
    }

    /**
     * Builds a JSON body from the package name, product name, OS, installed versionName and
     * service name, then hands URL and body to VersionCheckTask as params 0 and 1.
     */
    private void checkForUpgrade() {
        mAsyncTask = new VersionCheckTask();

        JSONObject data = new JSONObject();
        String url = getServerBaseUrl() + "/upgrade/ezscreen/AppServiceQuery.php";
        String app_id = getPackageName();
        try {
            data.put("app_id", app_id);
            data.put("app_product_name", "MiteNor");
            data.put("app_os", "android");
            data.put("app_version", getPackageManager().getPackageInfo(app_id, 0).versionName);
            data.put("app_service","mitenor-bundle-ezscreen");
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } // end of try-catch
        // A failed put or package lookup is only printed, so the request still goes out with
        // whichever fields were added before the failure.
        mAsyncTask.execute(new String[]{url, data.toString()});
    }

    /**
     * Cancel only dismisses the dialog; exit finishes this activity.
     */
    private void showExitDialog() {
        final ExitDialog dialog = new ExitDialog();
        dialog.setListener(new ExitDialog.ExitDialogListener() {

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onExit() {
                finish();
            }


        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Compares the shown text with index 0: on a match it shows index 1, otherwise index 0, so
     * taps alternate between the two.
     */
    private void toggleVersionText() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mVersionStr[0].equals(mVerIdTxt.getText())) {
                    mVerIdTxt.setText(mVersionStr[1]);
                } else {
                    mVerIdTxt.setText(mVersionStr[0]);
                }

            }
        });
    }

    /**
     * Runs the upgrade query off the UI thread and maps the reply to a result code from 0 to 3,
     * which onPostExecute shows on the UI thread through showResultHint.
     */
    class VersionCheckTask extends AsyncTask<String, Void, Integer> {
        HttpClient httpclient;
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before doInBackground; connecting must succeed within 5000
            // ms or execute throws an IOException, which yields code 0.
            httpclient = new DefaultHttpClient();
            HttpParams httpParams = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            return;
        }

        protected Integer doInBackground(String... strings) {
            // A task cancelled before it starts returns 3 without any network traffic, and
            // showResultHint treats 3 like a network failure.
            if (this.isCancelled()) return 3;
            try {
                String url = strings[0];
                String data = strings[1];

                HttpPost httpPost = new HttpPost(url);
                StringEntity se = new StringEntity(data);
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(se);
                response = httpclient.execute(httpPost);
                if (response == null) {
                    return 0;
                }
                InputStream is = null;
                is = response.getEntity().getContent();

                try {    // convert response to string and parse it
                    String result;
                    // The body is decoded as ISO-8859-1 line by line with a newline re-added per
                    // line; those newlines are just whitespace to the JSON parser.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    is.close();
                    result = sb.toString();

                    JSONObject json_data = new JSONObject(result);
                    // A reply without isEnable counts as false and gives 2; {"isEnable":true}
                    // gives 1.
                    boolean isEnable = json_data.optBoolean("isEnable", false);

                    if (isEnable) {
                        return 1;
                    } else {
                        return 2;
                    }
                } catch (Exception ee) {
                    // Any failure while reading or parsing the body is logged and falls through to
                    // the final return 0.
                    Log.e(TAG, "Error converting result " + ee.toString());
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after a transport error or an unreadable body; like the null-response case
            // above, it leads to the network hint.
            return 0;
        }

        /**
         * Records the code in mCheckResult before updating the text: 1 selects the launch hint, 2
         * the update hint, and 0, 3 or any other value the network hint.
         */
        protected void showResultHint(Integer result) {
            mCheckResult = result;
            if (result == 0) {
                mServiceName.setText(R.string.ezscreen_network_hint);
            } else if (result == 1) {
                if (mServiceName != null) {
                    mServiceName.setText(R.string.ezscreen_launch_hint);
                }
                return;
            } else if (result == 2) {
                if (mServiceName != null) {
                    mServiceName.setText(R.string.ezscreen_update_hint);
                }
            } else {
                mServiceName.setText(R.string.ezscreen_network_hint);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResultHint(result);
        }

    }

    /**
     * Only results of launches made from this screen are handled; result code 422956 from any of
     * them opens the system Wi-Fi settings, and every other code is ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 429985) {
            if (resultCode == 422956) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    }

    /**
     * Maps the clicked view's id to a target: MiteNor sends mode 0, wire sends 4 and offline sends
     * 2 to IEzVuActivity, while the ezchannel button opens EZChannelActivity with no mode extra.
     */
    private class ModeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final Intent intentToStartEzVu = new Intent();
            final int buttonID = v.getId();

            if (buttonID == R.id.mitenor_activity_button) {

                intentToStartEzVu.setClass(getApplicationContext(), IEzVuActivity.class);
                intentToStartEzVu.putExtra("com.teltetix.iezvu.mode_selection", 0);
                ModeSelectionActivity.this.startActivityForResult(intentToStartEzVu, 429985);
            } else if (buttonID == R.id.wire_activity_button) {
                intentToStartEzVu.setClass(getApplicationContext(), IEzVuActivity.class);
                intentToStartEzVu.putExtra("com.teltetix.iezvu.mode_selection", 4);
                //GA
                {
                    GaTracker.sendScreenView("mitenor/tethering");
                }
                ModeSelectionActivity.this.startActivityForResult(intentToStartEzVu, 429985);
            } else if (buttonID == R.id.offline_activity_button) {
                intentToStartEzVu.setClass(getApplicationContext(), IEzVuActivity.class);
                intentToStartEzVu.putExtra("com.teltetix.iezvu.mode_selection", 2);
                //GA
                {
                    GaTracker.sendScreenView("mitenor/offline_mode");
                }
                ModeSelectionActivity.this.startActivityForResult(intentToStartEzVu, 429985);
            } else if (buttonID == R.id.ezchannel_activity_button) {
                intentToStartEzVu.setClass(getApplicationContext(), EZChannelActivity.class);
                ModeSelectionActivity.this.startActivityForResult(intentToStartEzVu, 429985);
            }
        }
    }
}
