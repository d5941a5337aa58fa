/*
 * Scans a QR or Code 39 barcode, reads its text as query parameters and, when they describe a
 * soft-AP Wi-Fi configuration, connects the phone to that network before handing the SSID back to
 * the caller. onCreate reads the customization parcel, sets up the decoder, registers the network
 * receiver and walks the permission checks; startScanning then takes over. Each accepted scan is
 * stored in configMap and goes either through a background OTA request, which fills deviceInfo and
 * caches a device image, or straight to connectWifi. connectWifi, the receiver callbacks and the
 * Wi-Fi picker result all lead to a connected view whose button calls returnScanResult.
 */
package com.teltetix.amlib.qrconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltetix.amlib.view.GifImageView;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.wifi.WifiSuggestionFactory;
import app.wifi.StatusCodes;
import app.wifi.ViewIds;
import app.wifi.LayoutIds;
import app.wifi.WifiUtils;
import app.wifi.WifiConfigParser;

import model.DeviceInfo2;
import status.ConnectStatusView;

import barcode.BarcodeCallback;
import barcode.BarcodeResult;
import barcode.BarcodeDecoderFactory;

public class QRScannerActivity extends AppCompatActivity {
    /**
     * Request code for the camera permission; onRequestPermissionsResult uses it to tell which
     * request answered.
     */
    private final int cameraRequestCode = 1001;
    /**
     * Shared by the fine and coarse location requests, so an answer to either goes through the
     * same location branch of onRequestPermissionsResult.
     */
    private final int locationRequestCode = 2008;
    /**
     * Built in onCreate from the launch parcel; its resource ids, timeout and OTA URL drive the UI
     * and the connect flow.
     */
    private QrCustomObject customObject;
    private DecoratedBarcodeView barcodeView;
    private ConnectStatusView statusController;
    /**
     * Raw body of the OTA response, written on the background thread in startOtaRequest and
     * returned under "qrcode.result.deviceinfo"; it stays empty when no OTA URL is set or the
     * request fails before the body is read.
     */
    private String deviceInfo = "";

    /**
     * Query parameters of the last scan that passed isSoftApConfig; it stays null until then,
     * which is why the receiver callbacks test it for null before comparing SSIDs.
     */
    private Map configMap;
    /**
     * Created with the activity so its listener can be set before registration; onDestroy
     * unregisters it.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.scanner);

        // The parcel arrives under the same key QRScannerLauncher uses, and every getter of
        // customObject reads from it, so the activity must be started with this extra.
        QrCustomObject.CustomObjectParcelable customParcel = getIntent().getParcelableExtra("qr.custom.object.bundle.key");
        customObject = new QrCustomObject(customParcel);

        barcodeView = findViewById(ViewIds.scannerView);
        if (customObject.isHintVisible()) {
            findViewById(ViewIds.hintView).setVisibility(View.VISIBLE);
        }
        if (customObject.isFooterVisible()) {
            findViewById(ViewIds.footerView).setVisibility(View.VISIBLE);
        }

        GifImageView statusGif = findViewById(ViewIds.statusGif);
        ImageView statusFallback = findViewById(ViewIds.statusImage);
        statusController = new ConnectStatusView(statusGif, statusFallback);

        // Only these two formats reach the scan callback; other barcodes are not decoded.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new BarcodeDecoderFactory(formats));

        // onConnectionFailed clears the listener at once, while onSuccess and onSuggestionChanged
        // clear it only when the event matches the scanned SSID, so one outcome is shown and later
        // events are ignored.
        networkReceiver.setListener(new NetworkChangeReceiver.NetworkEventListener() {
            @Override
            public void onConnectionFailed() {
                networkReceiver.setListener(null);
                // The title resource is formatted with the unquoted SSID, so the error names the
                // network the user sees.
                String msg = getString(customObject.getTitleRes(), WifiUtils.getSoftApSsidUnquoted(configMap));
                showErrorDialog(msg);
            }

            @Override
            public void onSuccess(String ssid) {
                // Compared against the quoted SSID, so an event SSID matches only if it carries
                // the surrounding quotes.
                if (configMap != null && WifiUtils.getQuotedSoftApSsid(configMap).equals(ssid)) {
                    networkReceiver.setListener(null);
                    showConnectedWithReturn();
                }
            }

            @Override
            public void onSuggestionChanged(WifiNetworkSuggestion suggestion) {
                // The suggestion is matched by searching its text form for the quoted SSID, not by
                // comparing a field.
                if (configMap != null && suggestion.toString().contains(WifiUtils.getQuotedSoftApSsid(configMap))) {
                    networkReceiver.setListener(null);
                    showConnectedWithReturn();
                }
            }
        });

        // Registered before the permission checks, so it is already listening when onCreate
        // returns early to ask for a permission; onDestroy unregisters it in every case.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
        registerReceiver(networkReceiver, filter);

        // Fine location, camera and coarse location are checked in that order; each missing one is
        // requested and onCreate returns, so scanning starts here only when all three were
        // granted, and otherwise onRequestPermissionsResult carries on.
        int locationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            return;
        }

        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            return;
        }

        int coarseLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
            return;
        }

        // The Wi-Fi option handler is attached here when every permission was already granted at
        // creation, and again whenever the option is shown.
        findViewById(ViewIds.wifiOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWifiPicker();
            }
        });

        startScanning();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // Locks this activity to portrait, following the sensor between upright and upside down.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * RESULT_FIRST_USER is 1, so the caller receives 2 for this option, 3 from cancelScan and 4
     * from the wired option.
     */
    public void onOptionClick(View view) {
        setResult(Activity.RESULT_FIRST_USER + 1);
        finish();
    }

    public void onWireOptionClick(View view) {
        setResult(Activity.RESULT_FIRST_USER + 3);
        finish();
    }

    /**
     * Swaps the intro panel for the status panel with the quoted SSID in the title and the
     * unquoted SSID as summary; posted with runOnUiThread so callers on any thread can use it.
     */
    private void showConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.introPanel).setVisibility(View.GONE);
                findViewById(ViewIds.statusPanel).setVisibility(View.VISIBLE);
                String title = getString(customObject.getConnectingMessageRes(), WifiUtils.getQuotedSoftApSsid(configMap));
                TextView titleView = findViewById(ViewIds.statusTitle);
                titleView.setText(title);
                TextView summaryView = findViewById(ViewIds.statusSummary);
                summaryView.setText(WifiUtils.getSoftApSsidUnquoted(configMap));
                statusController.showStatus(StatusCodes.connecting, StatusCodes.progress);
            }
        });
    }

    /**
     * Distinguishes the Wi-Fi picker's answer in onActivityResult.
     */
    private static final int SELECT_WIFI_REQUEST_CODE = 4077;

    private void openWifiPicker() {
        Intent intent = new Intent();
        // Opens the system network picker; the extras ask for a button bar whose next button reads
        // OK and whose back button has empty text.
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("extra_prefs_set_next_text", getString(android.R.string.ok));
        intent.putExtra("extra_prefs_set_back_text", "");
        startActivityForResult(intent, SELECT_WIFI_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker's result code is ignored; success is judged only by whether the phone is now
        // on the scanned network, e.g. connected SSID "\"Dev\"" against a configMap naming Dev
        // shows the ready view.
        if (requestCode == SELECT_WIFI_REQUEST_CODE) {
            String ssid = WifiUtils.getConnectedSsid(this);
            if (ssid != null && configMap != null && ssid.equals(WifiUtils.getQuotedSoftApSsid(configMap))) {
                showConnectedReady();
            }
        }
    }

    /**
     * Used when the phone is already on the scanned network: hides the intro and scan panels,
     * shows the connected status and an action button that returns the result.
     */
    private void showConnectedReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.introPanel).setVisibility(View.GONE);
                findViewById(ViewIds.statusPanel).setVisibility(View.VISIBLE);
                findViewById(ViewIds.scanPanel).setVisibility(View.GONE);
                statusController.showStatus(StatusCodes.connected, StatusCodes.connected);
                String title = getString(customObject.getSuccessMessageRes(), WifiUtils.getQuotedSoftApSsid(configMap));
                ((TextView) findViewById(ViewIds.statusTitle)).setText(title);
                ((TextView) findViewById(ViewIds.statusSummary)).setText(WifiUtils.getSoftApSsidUnquoted(configMap));

                Button actionButton = findViewById(ViewIds.actionButton);
                actionButton.setText(customObject.getButtonTextRes());
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnScanResult();
                    }
                });
            }
        });
    }

    /**
     * Reached from the receiver callbacks; unlike showConnectedReady it leaves the intro panel
     * alone and passes progress as the second status value.
     */
    private void showConnectedWithReturn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusController.showStatus(StatusCodes.connected, StatusCodes.progress);
                String title = getString(customObject.getSuccessMessageRes(), WifiUtils.getQuotedSoftApSsid(configMap));
                ((TextView) findViewById(ViewIds.statusTitle)).setText(title);
                ((TextView) findViewById(ViewIds.statusSummary)).setText(WifiUtils.getSoftApSsidUnquoted(configMap));
                findViewById(ViewIds.scanPanel).setVisibility(View.GONE);
                findViewById(ViewIds.statusPanel).setVisibility(View.VISIBLE);

                Button actionButton = findViewById(ViewIds.actionButton);
                actionButton.setText(customObject.getButtonTextRes());
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnScanResult();
                    }
                });
            }
        });
    }

    /**
     * Parses the OTA JSON as DeviceInfo2 and copies its image URL into the file from
     * WifiUtils.getDeviceImageFile; returns false for a missing or empty URL or a non-200 reply,
     * true after the copy, and lets IOException reach the caller's catch.
     */
    private boolean downloadImage(String jsonString) throws IOException {
        Gson gson = new Gson();
        DeviceInfo2 deviceInfo = gson.fromJson(jsonString, DeviceInfo2.class);
        if (deviceInfo == null || deviceInfo.getImgurl() == null || deviceInfo.getImgurl().isEmpty()) {
            return false;
        }

        String imageUrl = deviceInfo.getImgurl();
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        connection.setRequestMethod("GET");
        // The 3000 ms limit covers establishing the connection.
        connection.setConnectTimeout(3000);

        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            return false;
        }

        File imageFile = WifiUtils.getDeviceImageFile(this);
        InputStream inputStream = connection.getInputStream();
        OutputStream outputStream = new FileOutputStream(imageFile);
        byte[] buffer = new byte[4096];

        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        while (true) {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            outputStream.write(buffer, 0, bytesRead);
        }

        return true;
    }

    private void showErrorDialog(String err) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(err);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK sends the user back to the scan panel without the Wi-Fi option.
                showScanPrompt(false);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the scan panel over the intro and status panels; with showWifiOption true it also
     * reveals the Wi-Fi option wired to the picker, and the close button in every case gets the
     * custom image and cancels the scan.
     */
    private void showScanPrompt(boolean showWifiOption) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.introPanel).setVisibility(View.GONE);
                findViewById(ViewIds.scanPanel).setVisibility(View.VISIBLE);
                findViewById(ViewIds.statusPanel).setVisibility(View.GONE);
                if (showWifiOption) {
                    findViewById(ViewIds.wifiOption).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.wifiOption).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openWifiPicker();
                        }
                    });
                }

                ImageView closeButton = findViewById(ViewIds.closeButton);
                closeButton.setImageResource(customObject.getImageRes());
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelScan();
                    }
                });
            }
        });
    }

    /**
     * Finishes with RESULT_FIRST_USER + 2, i.e. 3, and no data.
     */
    private void cancelScan() {
        setResult(Activity.RESULT_FIRST_USER + 2);
        finish();
    }

    /**
     * Returns the unquoted SSID and the raw device info JSON, which is empty when no OTA data was
     * read, with RESULT_OK.
     */
    private void returnScanResult() {
        Intent result = new Intent();
        result.putExtra("qrcode.result.key", WifiUtils.getSoftApSsidUnquoted(configMap));
        result.putExtra("qrcode.result.deviceinfo", deviceInfo);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Removes the image from an earlier OTA fetch so a failed new download leaves no stale image.
     */
    private void deleteCachedImage() {
        File imageFile = WifiUtils.getDeviceImageFile(this);
        if (imageFile.exists()) {
            imageFile.delete();
        }
    }

    /**
     * Already on the scanned network goes straight to the ready view; otherwise the connecting
     * view is shown and the path depends on the platform level.
     */
    private void connectWifi(Map configMap) {
        String currentSsid = WifiUtils.getConnectedSsid(this);
        if (currentSsid != null && currentSsid.equals(WifiUtils.getQuotedSoftApSsid(configMap))) {
            showConnectedReady();
            return;
        }

        showConnecting();

        // The quoted SSID and password are used by the addNetwork path below; the Android 10+ path
        // passes the unquoted values to the suggestion builder.
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = WifiUtils.getQuotedSoftApSsid(configMap);
        wifiConfig.preSharedKey = WifiUtils.getQuotedPassword(configMap);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ connects through a network suggestion instead of a saved configuration
            final WifiNetworkSuggestion suggestion = WifiSuggestionFactory.createBuilder().setSsid(WifiUtils.getSoftApSsid(configMap)).setWpa2Passphrase(WifiUtils.getPassword(configMap)).setIsAppInteractionRequired(true).build();
            final ArrayList networkSuggestions = new ArrayList();
            networkSuggestions.add(suggestion);

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int status = wifiManager.addNetworkSuggestions(networkSuggestions);
            // Other error statuses are left as they are and the flow still goes on to the scan
            // prompt.
            if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                // an existing suggestion is replaced by removing and adding it again
                if (WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE == status) {
                    wifiManager.removeNetworkSuggestions(networkSuggestions);
                    wifiManager.addNetworkSuggestions(networkSuggestions);
                }
            }

            // After the suggestion is posted, the scan panel returns with the Wi-Fi option so the
            // user can pick the network; onActivityResult then checks the outcome.
            showScanPrompt(true);
        } else {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int networkId = wifiManager.addNetwork(wifiConfig);
            // addNetwork returns -1 on failure, so the id of a network already saved under the
            // quoted SSID is looked up instead.
            if (networkId == -1) {
                networkId = WifiUtils.findNetworkId(getApplicationContext(), wifiConfig.SSID);
            }

            // Uses the customizable timeout, 15000 ms by default, before dropping the current
            // network and enabling the scanned one.
            networkReceiver.startTimeout(customObject.getTimeoutMillis());
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
        }
    }

    /**
     * Registers the scan callback: results that are not a soft-AP configuration show the scan
     * prompt again; accepted ones become configMap and go to the OTA request when an OTA URL is
     * set, or directly to connectWifi.
     */
    private void startScanning() {
        barcodeView.g(getIntent());
        barcodeView.d(new BarcodeCallback() {
            @Override
            public void onBarcodeResult(BarcodeResult result) {
                Map params = WifiConfigParser.parseQueryParams(result.getText());
                if (!WifiConfigParser.isSoftApConfig(params)) {
                    showScanPrompt(false);
                } else {
                    configMap = params;
                    if (!customObject.getOtaUrl().isEmpty()) {
                        startOtaRequest(params);
                    } else {
                        connectWifi(params);
                    }
                }
            }

            @Override
            public void onBarcodeList(List list) {
            }

            // fetches the device info for the scanned vendor before connecting
            private void startOtaRequest(Map configMap) {
                // Runs on the thread pool; onPostExecute runs on the UI thread and calls
                // connectWifi whatever the outcome, so a failed fetch only leaves the device info
                // or image missing.
                new AsyncTask<Void, Void, Boolean>() {
                    protected Boolean doInBackground(Void... voids) {
                        try {
                            deleteCachedImage();
                            String vendor = WifiUtils.getVendor(configMap);
                            String encodedVendor = URLEncoder.encode(vendor, "utf-8");
                            // The vendor is URL-encoded and appended as is, so the OTA URL must
                            // already end in "?" or "&"; vendor "A B" gives the base plus
                            // "ota_vendor=A+B".
                            String urlString = customObject.getOtaUrl() + "ota_vendor=" + encodedVendor;

                            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(3000);

                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                                StringBuilder response = new StringBuilder();

                                String line;
                                while (true) {
                                    line = reader.readLine();
                                    if (line == null) {
                                        break;
                                    }
                                    // Each line gets a newline back, so the stored body ends with
                                    // one.
                                    response.append(line + "\n");
                                }

                                reader.close();
                                // Stored before the image download, so the JSON is returned even
                                // when the image fails.
                                deviceInfo = response.toString();
                                return downloadImage(deviceInfo);
                            } else {
                                return false;
                            }
                        } catch (Exception error) {
                            // Any exception, including one from downloadImage, ends the task with
                            // false.
                            error.printStackTrace();
                            return false;
                        }
                    }

                    protected void onPostExecute(Boolean result) {
                        connectWifi(configMap);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.j();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.h();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before the superclass tears the activity down.
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the key first; the activity's default handling runs only if it
        // declines.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This branch answers both the fine and coarse location requests; on a grant it asks for
        // the camera if still missing, otherwise starts scanning.
        if (requestCode == locationRequestCode) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                cancelScan();
            } else {
                int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                } else {
                    startScanning();
                }
            }
        } else if (requestCode == cameraRequestCode) {
            // A granted camera starts scanning; a denial finishes with the cancel result.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning();
            } else {
                cancelScan();
            }
        }
    }
}
