/*
 * Drives the QR step of device setup: it scans one QR code, posts the scanned text to a
 * device-info endpoint, and routes on the returned device type to a Bluetooth search, a soft-AP
 * Wi-Fi connection, a direct connect, a scan result or an error dialog. On creation it first needs
 * location services to be on, then the runtime permissions (location and camera, plus Bluetooth on
 * Android 12 and later); a refusal at either stage calls onSsidInvalid on the SetupWizard
 * listener. Scanning starts from onResume or from a granted permission request, but only once the
 * view exists. The parsed QR parameters are kept in qrParams and reused by the connect, status and
 * dialog code. A NetworkChangeReceiver registered in initViews reports when the phone joins the
 * soft-AP network.
 */
package app.guide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teltetix.amlib.qrconnect.QrCustomObject;
import pl.droidsonroids.gif.GifImageView;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.bluetooth.BluetoothSearchActivity;
import com.teltetix.iezvu.guide.qrconnect.NetworkChangeReceiver;
import com.google.gson.Gson;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import account.MiteNorUrls;
import account.Dialogs;
import analytics.GaTracker;
import app.util2.AppUtils;
import app.wifi.WifiConfigParser;
import app.wifi.WifiSuggestionFactory;
import app.wifi.WifiUtils;
import app.config.FeatureFlags;
import app.support.PermissionDialogs;
import model.DeviceInfo2;
import status.ConnectStatusView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QrScanFragment extends Fragment implements BackPressHandler {
	/**
	 * Request codes for the three screens started for a result; onActivityResult branches on them.
	 */
	private final static int REQUEST_LOCATION_SETTINGS = 576;
	private final static int REQUEST_WIFI_SETTINGS = 577;
	private final static int REQUEST_BT_SETTINGS = 2;
	private SetupWizard listener;
	/**
	 * Raw body of the last successful device-info response; it is forwarded as an intent extra for
	 * device types without their own handling.
	 */
	private String resultJson = "";
	/**
	 * Unquoted soft-AP name from the QR code; stays null when the code has no softap_ssid key, and
	 * is what connectToDevice and the Bluetooth search receive.
	 */
	private String ssid;
	/**
	 * Written on the AsyncTask's background thread and read on the main thread in onPostExecute;
	 * it stays null when the request fails.
	 */
	private DeviceInfo2 deviceInfo;
	private View rootView;
	private DecoratedBarcodeView scannerView;
	private View scanView;
	private View connectingView;
	private View sameNetworkView;
	private ConnectStatusView statusView;
	/**
	 * Posts status updates to the UI thread whichever thread the caller runs on.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Registered in initViews and unregistered in onDestroy, so the two must stay paired.
	 */
	private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
	/**
	 * Created in initViews; supplies the device-info URL, the connect timeout and the string
	 * resources for the status texts.
	 */
	private QrCustomObject qrObject;
	/**
	 * Replaced on every scan; it may be null when parsing finds no query, which is why several
	 * callers check it first.
	 */
	private Map qrParams;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Location services must be on before permissions are requested; the dialog cannot be
		// cancelled, so OK is the only way on, and the return from settings is handled under
		// REQUEST_LOCATION_SETTINGS.
		if (!isLocationEnabled()) {
			showLocationDialog(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The click can arrive after the fragment is detached, and
					// startActivityForResult needs an attached fragment.
					if (isAdded()) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
					}
				}
			});
		} else {
			requestPermissions();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BT_SETTINGS) {
			// Only RESULT_OK from the Bluetooth search moves on to the same-network view; any
			// other result leaves the scanner showing.
			if (resultCode == Activity.RESULT_OK) {
				GaTracker.sendEvent("guide", "set wifi", "bt");
				showCheckNetwork();
			}
		} else if (requestCode == REQUEST_WIFI_SETTINGS) {
			// Back from the Wi-Fi picker, success means the current SSID equals the soft-AP SSID
			// from the QR code. Anything else reopens the suggestion dialog, so the user loops
			// until connected or until they cancel.
			String connectedSsid = WifiUtils.getConnectedSsid(getActivity());
			boolean connected = connectedSsid != null;
			if (connected && qrParams != null && connectedSsid.equals(WifiUtils.getQuotedSoftApSsid(qrParams))) {
				showConnectedStatus();
			} else {
				showSuggestionDialog();
			}
		} else if (requestCode == REQUEST_LOCATION_SETTINGS) {
			// Location still off after visiting settings ends this step instead of asking again.
			if (isLocationEnabled()) {
				requestPermissions();
			} else {
				listener.onSsidInvalid();
			}

		}
	}

	private String[] getPermissions() {
		List<String> permissions = new LinkedList<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA));
		// Android 12 (S) adds the Bluetooth runtime permissions; hasAllPermissions checks the same
		// set per version, so the two lists must stay in step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			permissions.add(Manifest.permission.BLUETOOTH_SCAN);
		}
		return permissions.toArray(new String[0]);
	}

	private void showLocationDialog(DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog dialog = builder.setTitle("")
				.setMessage(R.string.location_permission_dialog_text)
				.setPositiveButton(android.R.string.ok, listener)
				.setCancelable(false)
				.create();
		dialog.show();
	}

	public void setListener(SetupWizard listener) {
		this.listener = listener;
	}

	@Override
	public boolean onBackPressed() {
		// Always consumes the back press and hands navigation to the wizard.
		listener.goBackPhase();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		scannerView.resume();
		// Each resume arms a new single decode; fetchDeviceInfo does nothing until the view
		// exists.
		fetchDeviceInfo();
	}


	private void requestPermissions() {
		// A rationale dialog comes first; its positive button asks for permissions through Dexter,
		// and its negative button ends the step.
		if (!hasAllPermissions()) {
			PermissionDialogs.showRationale(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String[] permissions = getPermissions();
					Dexter.withActivity(getActivity())
							.withPermissions(permissions)
							.withListener(new MultiplePermissionsListener() {
								@Override
								public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, PermissionToken token) {
									// Continues straight to the system prompt instead of showing a
									// second rationale.
									token.continuePermissionRequest();
								}

								@Override
								public void onPermissionsChecked(MultiplePermissionsReport report) {
									// Every permission in the list must be granted; one denial
									// ends the step.
									if (report.areAllPermissionsGranted()) {
										fetchDeviceInfo();
									} else {
										listener.onSsidInvalid();
									}
								}
							})
							.check();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.onSsidInvalid();
				}
			});
		} else {
			fetchDeviceInfo();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// pause the barcode scanner
		scannerView.pause();
	}

	@Override
	public void onDestroy() {
		// Undoes the registerReceiver call made in initViews.
		getActivity().unregisterReceiver(networkReceiver);
		super.onDestroy();
	}

	@LayoutRes
	private int getLayoutId() {
		return R.layout.layout_scan_qrcode;
	}

	private void initViews(View view) {
		scanView = view.findViewById(R.id.layout_scan_qrcode);
		connectingView = view.findViewById(R.id.relative_connecting);
		sameNetworkView = view.findViewById(R.id.layout_check_same_network);
		// qrObject is built here, during onCreateView, so its device-info URL is set before
		// fetchDeviceInfo can get past its getView check.
		qrObject = new QrCustomObject();
		qrObject.setHintVisible(true);
		qrObject.setOtaUrl(MiteNorUrls.getDeviceInfoUrl(getActivity()));
		scannerView = (DecoratedBarcodeView)view.findViewById(R.id.zxing_barcode_scanner);
		view.findViewById(R.id.tv_option).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSsidInvalid();
			}
		});
		view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.connectToDevice(ssid);
			}
		});
		// Reads the rootView field, which onCreateView assigns before calling initViews.
		statusView = new ConnectStatusView((GifImageView)rootView.findViewById(R.id.image_connect_status_gif),
				(ImageView)rootView.findViewById(R.id.image_connect_status_static));
		networkReceiver.setCallback(new NetworkChangeReceiver.NetworkCallback() {
			@Override
			public void onFailure() {
				// Clearing the callback first means the error dialog is shown once, however many
				// further failures are reported.
				networkReceiver.setCallback(null);
				if (isAdded()) {
					String err = getString(qrObject.getTitleRes(), WifiUtils.getSoftApSsidUnquoted(qrParams));
					showErrorDialog(err);
				}
			}

			@Override
			public void onSuccess(String connectedSsid) {
				// Network changes to any other SSID are ignored, and the callback stays set so it
				// can wait for the right one.
				if (qrParams != null) {
					if (WifiUtils.getQuotedSoftApSsid(qrParams).equals(connectedSsid)){
						networkReceiver.setCallback(null);
						showConnectingStatus();
					}
				}
			}

			@Override
			public void onSuggestionMatched(WifiNetworkSuggestion suggestion) {
				if (qrParams != null) {
					// Matches by checking that the suggestion's string form contains the quoted
					// soft-AP SSID.
					if (suggestion.toString().contains(WifiUtils.getQuotedSoftApSsid(qrParams))) {
						networkReceiver.setCallback(null);
						showConnectingStatus();
					}
				}
			}
		});
		// Listens for ordinary network-state changes and for the post-connection broadcast sent
		// for network suggestions.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION);
		getActivity().registerReceiver(networkReceiver, filter);
	}

	private void showErrorDialog(String err) {
		new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
				.setMessage(err)
				.setTitle(android.R.string.dialog_alert_title)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Dismissing the error ends the QR step through the wizard.
						listener.onSsidInvalid();
					}
				})
				.show();
	}

	private void showCheckNetwork() {
		// Swaps the scanner for the same-network check once the Bluetooth search reports success.
		scanView.setVisibility(View.GONE);
		sameNetworkView.setVisibility(View.VISIBLE);
	}

	private void openBluetoothSearch() {
		Context context = getActivity().getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The Bluetooth search only starts while Wi-Fi is on; otherwise the user gets an alert and
		// stays on this screen.
		boolean isWifiOn = wifiManager.isWifiEnabled();
		if (isWifiOn) {
			Intent intent = new Intent(getContext(), BluetoothSearchActivity.class);
			intent.putExtra("bt_target_ssid", ssid);
			startActivityForResult(intent, REQUEST_BT_SETTINGS);
		} else {
			Dialogs.showAlert(getActivity(), "", getString(R.string.text_please_turnon_wifi));
		}
	}

	private void showMagicLinkError(int errMessage) {
		new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
				.setMessage(errMessage)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Unlike the other error paths, this one restarts setup instead of ending
						// only this step.
						listener.resetSetup();
					}
				})
				.show();
	}

	private void showUnsupportedDongle(DeviceInfo2 info) {
		new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
				.setMessage(R.string.text_not_supported_dongle)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Also restarts setup rather than calling onSsidInvalid.
						listener.resetSetup();
					}
				})
				.show();
	}

	private boolean isLocationEnabled() {
		LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Each provider is queried in its own try block, so an exception from one counts as
		// disabled without hiding the other; either provider being on is enough.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}

		return gps_enabled || network_enabled;
	}

	private boolean hasAllPermissions(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
		} else {
			return ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		}
	}

	private boolean isBluetoothEnabled() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		return  btAdapter != null && btAdapter.isEnabled();
	}

	private boolean isBluetoothTarget(Map queryParams) {
		if (queryParams == null) return false;
		// True only when the "bt" parameter is exactly "b"; for example, a QR query with bt=b
		// marks a Bluetooth target.
		return queryParams.containsKey("bt") && ((String)queryParams.get("bt")).equals("b");
	}

	private boolean isWifiConnected() {
		if (!isAdded()) return false; // fragment is not attached
		// Any connected SSID counts here, not only the soft-AP.
		return null != WifiUtils.getConnectedSsid(getActivity());
	}

	private void openWifiPicker() {
		Intent intent = new Intent();
		intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
		intent.putExtra("extra_prefs_show_button_bar", true);
		intent.putExtra("extra_prefs_set_next_text", getString(android.R.string.ok));
		intent.putExtra("extra_prefs_set_back_text", "");
		// The result comes back under REQUEST_WIFI_SETTINGS, where the connected SSID is checked
		// again.
		startActivityForResult(intent, REQUEST_WIFI_SETTINGS);
	}

	private void connectWifi(Map queryParams) {
		String connectedSoftApSsid = WifiUtils.getConnectedSsid(getActivity());
		// If the phone is already on the soft-AP, no new connection is made and the connected
		// status is shown at once.
		if (connectedSoftApSsid != null) {
			if (connectedSoftApSsid.equals(WifiUtils.getQuotedSoftApSsid(queryParams))) {
				showConnectedStatus();
				return;
			}
		}
		showConnecting();
		// Only the pre-Android 10 branch uses this configuration.
		final WifiConfiguration ezamWifi = new WifiConfiguration();
		ezamWifi.SSID = WifiUtils.getQuotedSoftApSsid(queryParams);
		ezamWifi.preSharedKey = WifiUtils.getQuotedPassword(queryParams);

		Context applicationContext = Application.getInstance().getApplicationContext();
		// On Android 10 (Q) and later the network is offered as a suggestion, and the dialog then
		// sends the user to the Wi-Fi picker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final WifiNetworkSuggestion suggestion = WifiSuggestionFactory.createBuilder()
					.setSsid(WifiUtils.getSoftApSsid(queryParams))
					.setWpa2Passphrase(WifiUtils.getPassword(queryParams))
					.setIsAppInteractionRequired(true).build();
			final List<WifiNetworkSuggestion> suggestionsList =
					new ArrayList<WifiNetworkSuggestion>() {{
						add(suggestion);
					}};
			final WifiManager wifiManager = (WifiManager) applicationContext
					.getSystemService(Context.WIFI_SERVICE);
			int status = wifiManager.addNetworkSuggestions(suggestionsList);
			if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS &&
					WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE == status) {
				wifiManager.removeNetworkSuggestions(suggestionsList);
				wifiManager.addNetworkSuggestions(suggestionsList);
			}
			showSuggestionDialog();
		} else {
			WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
			int netId = wifiManager.addNetwork(ezamWifi);
			// addNetwork returns -1 on failure, so the code falls back to the ID of a saved
			// network with the same SSID.
			if (netId == -1) {
				netId = WifiUtils.findNetworkId(applicationContext, ezamWifi.SSID);
			}
			// Arms the receiver's timeout before disconnecting, so a join that never completes
			// ends in onFailure.
			networkReceiver.setTimeout(qrObject.getTimeoutMillis());
			wifiManager.disconnect();
			// The second argument asks the system to connect to this network now.
			wifiManager.enableNetwork(netId, true);
		}

	}

	private void handleDevice() {
		if (deviceInfo != null) {
			if ("wifi".equals(deviceInfo.getType()) ||
					"projector".equals(deviceInfo.getType())) {
				// For example, type "wifi" with Wi-Fi connected, bt=b in the QR code and Bluetooth
				// on opens the Bluetooth search. Without those, a soft-AP QR code connects over
				// Wi-Fi, and anything else goes to direct connect.
				if (isWifiConnected() && isBluetoothTarget(qrParams) && isBluetoothEnabled()) {
					openBluetoothSearch();
				} else if (WifiConfigParser.isSoftApConfig(qrParams)) {
					connectWifi(qrParams);
				} else {
					listener.startDirectConnect();
				}
			} else if ("magiclink".equals(deviceInfo.getType())) {
				showMagicLinkError(R.string.text_magiclink_is_not_supported);
			} else {
				// Types without their own branch, such as "wire" and "magicether", return the SSID
				// and raw JSON as a scan result with code -1, the value of Activity.RESULT_OK.
				Intent intent = new Intent();
				intent.putExtra("qrcode.result.key", ssid);
				intent.putExtra("qrcode.result.deviceinfo", resultJson);
				listener.onScanResult(-1, intent);
			}
		} else if (WifiConfigParser.isSoftApConfig(qrParams)) {
			connectWifi(qrParams);
		}
	}

	private String getDialogTag() {
		return "GuidePickWifiDialog";
	}

	private void showSuggestionDialog() {
		// The dialog is added through the activity's fragment manager under a fixed tag. Next
		// dismisses it and opens the Wi-Fi picker; cancel ends the step.
		final PickWifiDialogFragment dialog = PickWifiDialogFragment.newInstance(WifiUtils.getSoftApSsidUnquoted(qrParams));
		dialog.setListener(new PickWifiDialogFragment.PickWifiListener() {
			@Override
			public void onNext() {
				dialog.dismiss();
				openWifiPicker();
			}

			@Override
			public void onCancel() {
				listener.onSsidInvalid();
			}
		});
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(dialog, getDialogTag());
		fragmentTransaction.commit();
	}

	private void dispatchDeviceType() {
		// A failed or empty lookup ends the step before any analytics event is sent.
		if (deviceInfo == null || deviceInfo.getType() == null) {
			listener.onSsidInvalid();
			return;
		}
		String type = deviceInfo.getType();
		GaTracker.sendEvent("product", "QRCode", type);
		// Types that share a handler are kept as separate cases. Any type not listed, including
		// null from the response, ends the step through onSsidInvalid. A null type is handled
		// before the switch.
		switch (type) {
			case "wifi":
			case "wire":
			case "magicether":
			case "projector":
				handleDevice();
				break;
			case "other":
				listener.onSsidInvalid();
				break;
			case "magiclink":
				handleDevice();
				break;
			case "no_vendor_dongle":
				listener.onSsidInvalid();
				break;
			case "not_supported_url":
				showUnsupportedDongle(deviceInfo);
				break;
			case "fake_dongle":
				showUnsupportedDongle(deviceInfo);
				break;
			default:
				listener.onSsidInvalid();
				break;
		}
	}

	private void fetchDeviceInfo() {
		// When requestPermissions runs from onCreate, the view is still null, so no scan starts
		// there; the call from onResume starts it instead.
		if (getView() != null) {
			scannerView.initializeFromIntent(getActivity().getIntent());
			// decodeSingle delivers one barcode per call, so each resume or permission grant arms
			// exactly one scan.
			scannerView.decodeSingle(new BarcodeCallback() {
				private void postDeviceUrl(final String ssid) {
					AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							// send request to guide API
							try {
								String otaApiUrl = qrObject.getOtaUrl();
								URL url = new URL(otaApiUrl);
								// The request body carries the scanned text under "url", plus the
								// platform and the app version.
								JSONObject ezmobile = new JSONObject();
								ezmobile.put("url", ssid);
								ezmobile.put("app_platform", "android");
								ezmobile.put("app_version", AppUtils.getAppVersion(Application.getInstance()));

								HttpURLConnection conn = (HttpURLConnection) url.openConnection();
								conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
								conn.setRequestProperty("Accept", "application/json");
								conn.setRequestMethod("POST");
								conn.setDoOutput(true);
								// Only a 3000 ms connect timeout is set.
								conn.setConnectTimeout(3000);
								OutputStream os = conn.getOutputStream();
								OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
								writer.write(ezmobile.toString());

								writer.flush();
								writer.close();
								os.close();
								int responseCode = conn.getResponseCode();
								// Only HTTP 200 is parsed; any other code, or any exception,
								// returns false and takes the fallback in onPostExecute.
								if (responseCode == HttpURLConnection.HTTP_OK) {
									String line;
									BufferedReader br= new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
									StringBuilder response= new StringBuilder();
									while ((line = br.readLine()) != null) {
										// Every line gets a trailing newline before Gson parses
										// the whole body.
										response.append(line+"\n");
									}
									br.close();
									resultJson = response.toString();
									Gson gson = new Gson();
									deviceInfo = gson.fromJson(resultJson, DeviceInfo2.class);
									return true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result.booleanValue()) {
								dispatchDeviceType();
							} else {
								// When the request fails, a soft-AP QR code still continues
								// through handleDevice, where deviceInfo is null.
								boolean hasQuery = WifiConfigParser.isSoftApConfig(qrParams);
								if (hasQuery) {
									handleDevice();
								} else {
									listener.onSsidInvalid();
								}
							}
						}
					};
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				@Override
				public void barcodeResult(BarcodeResult result) {
					final String text = result.getText();
					Map queryParams = WifiConfigParser.parseQueryParams(text);
					// qrParams is replaced even when parsing returns null, so state from an
					// earlier scan does not carry over.
					qrParams = queryParams;
					if (qrParams != null && qrParams.containsKey("softap_ssid")) {
						ssid = WifiUtils.getSoftApSsidUnquoted(qrParams);
					}
					// Both outcomes are passed in as runnables; a true return posts the scanned
					// text at once.
					if (FeatureFlags.ensureFeatureEnabled(getActivity(), new Runnable() {
						@Override
						public void run() {
							postDeviceUrl(text);
						}
					}, new Runnable() {
						@Override
						public void run() {
							listener.goBackPhase();
						}
					})) {
						postDeviceUrl(text);
					}
				}

				@Override
				public void possibleResultPoints(List resultPoints) {

				}
			});
		}
	}

	/**
	 * Does not hide the scanner itself; it relies on showConnecting, called from connectWifi,
	 * having already switched views.
	 */
	private void showConnectingStatus() {
		if (isAdded()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The two drawables go to the animated and the static image views of the
					// status widget.
					statusView.setStatus(R.drawable.wifi_connected, R.drawable.static_wifi_connecting);
					String connect_status = getString(qrObject.getSuccessMessageRes(), WifiUtils.getQuotedSoftApSsid(qrParams));
					((TextView) rootView.findViewById(R.id.text_connect_status)).setText(connect_status);
					Button button = (Button)rootView.findViewById(R.id.button_done);
					button.setText(qrObject.getButtonTextRes());
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.connectToDevice(ssid);
						}
					});
				}
			});
		}
	}

	/**
	 * Used when the phone is already on the soft-AP, so it switches from the scanner to the
	 * connecting view itself.
	 */
	private void showConnectedStatus() {
		if (isAdded()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					scanView.setVisibility(View.GONE);
					connectingView.setVisibility(View.VISIBLE);
					// The same connected drawable is used for both the animated and the static
					// image.
					statusView.setStatus(R.drawable.wifi_connected, R.drawable.wifi_connected);
					String connect_status = getString(qrObject.getSuccessMessageRes(), WifiUtils.getQuotedSoftApSsid(qrParams));
					((TextView)rootView.findViewById(R.id.text_connect_status)).setText(connect_status);
					Button button = (Button)rootView.findViewById(R.id.button_done);
					button.setText(qrObject.getButtonTextRes());
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.connectToDevice(ssid);
						}
					});
				}
			});
		}
	}

	/**
	 * Shows the in-progress state before the connect request; the receiver callbacks later replace
	 * it with showConnectingStatus.
	 */
	private void showConnecting() {
		if (isAdded()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					scanView.setVisibility(View.GONE);
					connectingView.setVisibility(View.VISIBLE);
					String connect_status = getString(qrObject.getConnectingMessageRes(), WifiUtils.getQuotedSoftApSsid(qrParams));
					((TextView)rootView.findViewById(R.id.text_connect_status)).setText(connect_status);
					statusView.setStatus(R.drawable.wifi_connecting, R.drawable.static_wifi_connecting);
				}
			});
		}
	}
}
