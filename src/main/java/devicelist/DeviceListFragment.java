/*
 * Shows a full-screen dialog listing discovered devices and hands the user's choice or a dismissal
 * request to a host listener. Items come from a DeviceItemCollector that onAttach creates and
 * wires, onResume gives filters, clears the adapter and starts, and onPause stops. Its added and
 * removed callbacks feed DeviceListAdapter, which keeps a demo row at the top and a null separator
 * row that carries a Wi-Fi switch. Turning that switch on runs a chain of location checks and
 * requests and, once all are granted, adds a WifiResultManager source. A pull-to-refresh, the
 * Bluetooth search button and the miracode and QR entries are other ways into the same host
 * callbacks.
 */
package devicelist;

import app.wifi.WifiUtils;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.devicelist.DeviceItemListener;
import app.devicelist.WifiScanSource;
import app.support.AppFunctionsRegistry;
import app.support.PermissionDialogs;
import device.DeviceManager;
import device.DeviceSupportChecker;
import app.device.ServiceErrorDialog;
import app.config.FeatureFlags;
import app.util2.ImageLoaderHolder;
import analytics.GaTracker;

import account.DeviceHelperFactory;
import account.DeviceNamePrefs;
import account.Dialogs;
import account.MiteNorUrls;
import account.LastDevicePrefs;
import account.NetworkUtils;

import listentry.DeviceListEntry;

import devicefilter.AirPlayItemFilter;
import devicefilter.CapabilityFilter;
import devicefilter.DeviceItemFilter;
import devicefilter.SsidGroupFilter;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.activity.MiteNorPreferenceActivity;
import com.teltetix.iezvu.bluetooth.BluetoothSearchActivity;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.devicelist.ConnectGuideActivity;
import com.teltetix.iezvu.devicelist.CustomSwitch;
import com.teltetix.iezvu.devicelist.DeviceItemCollector;
import com.teltetix.iezvu.devicelist.WifiResultManager;
import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;
import com.teltetix.iezvu.devicelist.item.DeviceItemHandler;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;
import com.teltetix.iezvu.devicelist.item.SimpleDeviceItem;
import com.teltetix.iezvu.devicelist.item.TypedDeviceItem;
import com.teltetix.iezvu.helper.DeviceHelper;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;
import com.teltetix.iezvu.view.DragAbleFloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListFragment extends DialogFragment {
    /**
     * While this stays empty, setupToolbar sets the toolbar title from the device list title
     * string; any other value leaves the toolbar title unchanged.
     */
    private String searchText = "";

    /**
     * Set by onAttach when the host activity implements it, or by setQrListener; the QR button
     * gets a click handler only when this is set and miracode is off, and the handler always
     * passes true.
     */
    public interface QrListener{
        void onQrToggled(boolean checked);
    }

    /**
     * Gets the raw text of the miracode field when its button is tapped; whether this is set,
     * together with the miracode flag, decides in onCreateView whether the header is shown.
     */
    public interface MiracodeListener{
        void onMiracodeSubmitted(String miraCode);
    }

    /**
     * onDismissRequested is sent for the back key, the toolbar arrow and navigation icon, and after
     * an init error.
     */
    public interface Listener {
        void onDismissRequested();
        /**
         * Called on a row click, from connectIfSelected for an auto-match, and from
         * selectDeviceByAddress once a device answers.
         */
        void onDeviceItemSelected(BaseDeviceItem item);
    }

    /**
     * When true, each item accepted by onItemAdded is passed to connectIfSelected first; onPause
     * and onDestroy set it back to false, so a caller must set it again after every pause.
     */
    public void setListenForDevices(boolean listen) {
        this.listenForDevices = listen;
    }

    /**
     * Filled by onAttach when the activity implements Listener, or by setListener; every selection
     * and dismissal path calls it directly.
     */
    private Listener listener;

    private DeviceListAdapter adapter;
    private ListView listView;

    //here, we are lazy in create such instance
    private DeviceItemCollector itemCollector;

    private View rootView;
    private View emptyView;
    private View headerView;
    private View directLinkLayout;

    // layout for animation
    private View progressView;
    private AnimationDrawable progressAnimation;


    private SwipeRefreshLayout swipeRefresh;
    private QrListener qrListener;
    private MiracodeListener miracodeListener;

    /**
     * A new instance is created each time the Wi-Fi switch turns on; the field keeps it so that
     * the same source can be removed when the switch turns off.
     */
    private WifiResultManager wifiResultManager;
    private TextView miracodeTextView;
    private EditText miracodeEditText;
    private DragAbleFloatingActionButton searchButton;
    private ServiceErrorDialog googleErrorDialog;
    private boolean listenForDevices = false;
    /**
     * While false, notifyBack returns early, so the back key, the toolbar arrow, the navigation
     * icon and the init-error OK button no longer reach the host.
     */
    private boolean dismissable = true;
    /**
     * Holds the orientation the activity had before this list forced portrait; onDestroy restores
     * it.
     */
    private int savedOrientation;
    /**
     * Makes onResume record the orientation only once, so later resumes don't save the forced
     * portrait value as the original.
     */
    private boolean orientationSaved = false;


    private void notifyBack() {
        if (!dismissable) {
            return;
        }
        listener.onDismissRequested();
    }

    /**
     * Builds a DeviceHelper on each call and selects the item only when its name equals the
     * non-empty fallback SSID; scan-result items are never auto-selected. For example, with
     * fallback "Room-A", a typed item named "Room-A" goes to onDeviceItemSelected at once, before
     * onItemAdded puts it in the adapter.
     */
    private void connectIfSelected(BaseDeviceItem item) {
        // auto-connect to the last connected device
        DeviceHelper deviceHelper = DeviceHelperFactory.createDeviceHelper(getContext());
        if(!deviceHelper.getFallbackSsid().isEmpty()) {
            if(item instanceof ScanResultDeviceItem){
                return;
            }

            String lastConnectedDeviceName = deviceHelper.getFallbackSsid();
            if(item.getName().equals(lastConnectedDeviceName)) {
                listener.onDeviceItemSelected(item);
            }
        }
    }

    /**
     * Returns false when the activity is gone or finishing, and also for any Play services result
     * other than SUCCESS; only SUCCESS returns true.
     */
    private boolean checkPlayServices() {
        final Activity hostActivity = getActivity();

        if (hostActivity==null || hostActivity.isFinishing()) {
            // activity is leaving, return false for app to quit
            return false;
        }

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(hostActivity);

        if (result != ConnectionResult.SUCCESS) {
            // The error dialog is built only once per fragment instance, because the field stays
            // set; a later resume with the same failure shows nothing new.
            if (googleErrorDialog == null) {
                googleErrorDialog = new ServiceErrorDialog();
                googleErrorDialog.init(hostActivity, R.string.google_service_error, () -> {
                    // This runs later, when the user acts on the error dialog, so the activity is
                    // checked again at that point.
                    if (hostActivity==null || hostActivity.isFinishing()) {
                        // activity is leaving
                        return;
                    }

                    // Asks Google Play services for its own resolution dialog for this result
                    // code; a null dialog, for a result it can't resolve, means nothing is shown.
                    Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(hostActivity, result, 430430);
                    if (dialog != null) {
                        dialog.show();
                    }
                });
                // Only compatible devices get a cancelable dialog; on others cancelability is left
                // as ServiceErrorDialog sets it.
                if(DeviceSupportChecker.isCompatibleDevice()){
                    googleErrorDialog.setCancelable(true);
                }

                googleErrorDialog.show();
            }

            return false;
        }

        return true;
    }

    /**
     * A list that is not dismissable stays until a device is picked.
     */
    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    /**
     * Builds the item from the entry and adds it through the adapter's ordering rules, without
     * shouldShowItem, the duplicate check or an empty-view update, which collector items go
     * through.
     */
    public void addItem(Activity activity, DeviceListEntry entry) {
        adapter.addItem(entry.createItem(activity));
        adapter.notifyDataSetChanged();
    }

    /**
     * Only redraws the current rows; it neither reorders nor resets the list.
     */
    public void refreshAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Holds the demo row at index 0, then typed items newest first, then the Wi-Fi separator row,
     * then all other items. Add and remove hold lock.
     */
    private class DeviceListAdapter extends BaseAdapter {

        /**
         * Replaced in the constructor by the saved device name; getView highlights the icon of the
         * row whose name equals it.
         */
        private String deviceModel = Build.MODEL;
        /**
         * Singleton registry that supplies the theme JSON and turns a device base URL plus an icon
         * path into a full image path.
         */
        private AppFunctionsRegistry nameHelper = AppFunctionsRegistry.getInstance();
        /**
         * Null until the separator row is first inflated in getView; onActivityResult and the
         * permission callback reach it only after the user has used the switch on that row.
         */
        public CustomSwitch wifiApSwitch;
        /**
         * Progress bar of the separator row most recently bound; show and hide act on it, and do
         * nothing while it is still null.
         */
        private ProgressBar separatorProgress;

        /**
         * Theme JSON read once here and parsed again on every getView for a device row; null means
         * the preset icons are always used.
         */
        private final String discoveryJson;
        /**
         * Reads preferences through getActivity, so the adapter has to be built while attached;
         * onCreate does this.
         */
        public DeviceListAdapter() {
            deviceModel = DeviceNamePrefs.getDeviceName(getActivity());
            discoveryJson = nameHelper.getDefaultTheme();
        }

        /**
         * Cached on each recycled device row through setTag, so findViewById runs only when a row
         * is first inflated.
         */
        public class ItemViewHolder {
            public TextView nameView;
            public TextView infoView;
            public ImageView iconView;
            public ImageView connectionView;
        }

        public class SeparatorViewHolder{
            public ProgressBar progressBar;
        }

        /**
         * Guards addItem and removeItem only; reset and applyWifiScan change the list without it.
         */
        private Object lock = new Object();
        /**
         * Raw list that holds BaseDeviceItem rows and one null separator; applyWifiScan also edits
         * it directly.
         */
        private List items = new ArrayList<BaseDeviceItem>();
        //as there are always 'demo' items being added
        //here we always start as 1.
        private int deviceCount = 1;

        /**
         * After a reset the list is [demo, separator] with deviceCount 1. Adding typed A gives
         * [demo, A, separator] and count 2; typed B gives [demo, B, A, separator] and count 3, so
         * the separator stays at index deviceCount. A scan item S is appended: [demo, B, A,
         * separator, S].
         */
        public void addItem(BaseDeviceItem item) {
            synchronized (lock) {
                if(item instanceof TypedDeviceItem) {
                    if(items.size() == 0) {
                        // A typed item on an empty list first gets the demo and separator rows, so
                        // index 1 below is valid; a non-typed item on an empty list lands at index
                        // 0 with neither.
                        ensureDemoItem();
                    }

                    items.add(1, item);
                    deviceCount ++;
                }
                else {
                    items.add(item);
                    // The separator spinner stops as soon as any non-typed item arrives.
                    hideSeparatorProgress();
                }
            }
        }

        /**
         * Acts only on an empty list and adds two rows, so it can't duplicate the demo row.
         */
        private void ensureDemoItem() {
            //ensure at least we have the demo always there
            if(items.size() == 0) {
                items.add(0, new SimpleDeviceItem(DemoDeviceInfo.createDemoDevice()));
                // null holds the Wi-Fi separator row, at index deviceCount: below the typed items,
                // above the others.
                items.add(null);
            }
        }

        /**
         * List.remove matches by equals and drops only the first match; the count falls only when
         * a typed item was really removed, so removing an absent item leaves it right.
         */
        public void removeItem(BaseDeviceItem item) {
            synchronized (lock) {
                boolean removed = items.remove(item);
                if(item instanceof TypedDeviceItem) {
                    if(removed) {
                        deviceCount --;
                    }
                }
            }
        }

        /**
         * Leaves [demo, separator] with count 1; the spinner is shown only if a separator row is
         * bound and its switch is on.
         */
        public void reset() {
            deviceCount = 1;
            items.clear();
            showSeparatorProgress();
            ensureDemoItem();
        }

        @Override
        public BaseDeviceItem getItem(int position) {
            // Returns null for the separator row, so callers check isSelectable or the view type
            // first.
            return (BaseDeviceItem) items.get(position);
        }

        public List getItems(){
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids shift whenever a typed item is inserted at index 1.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the null separator and 0 every device row; with getViewTypeCount
            // returning 2, ListView recycles each kind only into its own type, which makes the tag
            // casts in getView hold.
            return getItem(position) == null ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Only the separator is unselectable; onItemClick returns early on it.
         */
        public boolean isSelectable(int position){
            return (getItemViewType(position)!=1);
        }

        /**
         * Builds or recycles a row by view type: device rows get text, a themed or preset icon, a
         * highlight and a connection-mode badge; the separator row gets the Wi-Fi switch and its
         * spinner.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DeviceListAdapter.ItemViewHolder holder;
            DeviceListAdapter.SeparatorViewHolder seperator_holder;
            View rowView = convertView;
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int viewType = getItemViewType(position);
            switch (viewType){
                case 0:
                    if (rowView == null) {
                        holder = new DeviceListAdapter.ItemViewHolder();
                        rowView = inflater.inflate(R.layout.device_list_item, parent, false);
                        holder.nameView = (TextView) rowView.findViewById(R.id.name);
                        holder.iconView = (ImageView) rowView.findViewById(R.id.icon);
                        holder.connectionView = (ImageView) rowView.findViewById(R.id.connection_way);
                        holder.infoView = (TextView) rowView.findViewById(R.id.info);
                        rowView.setTag(holder);
                    } else {
                        holder = (DeviceListAdapter.ItemViewHolder) convertView.getTag();
                    }
                    BaseDeviceItem item = getItem(position);
                    // The info line shows the description followed by the address in parentheses,
                    // and is hidden entirely when the address is empty.
                    if (!item.getIpAddress().isEmpty()) {
                        holder.infoView.setText(item.getDescription() + " (" + item.getIpAddress() + ")");
                        holder.infoView.setVisibility(View.VISIBLE);
                    } else {
                        holder.infoView.setVisibility(View.GONE);
                    }

                    holder.nameView.setText(item.getName());


                    if (discoveryJson != null) {
                        // Icon choice falls back step by step: no theme, no "discovery_icon"
                        // block, no block for the current variant, or an item that isn't a
                        // DeviceItemHandler all lead to the preset icon. A malformed theme throws
                        // here and only prints the trace, leaving the icon the recycled row
                        // already had.
                        try {
                            //parse theme json file
                            JSONObject discoveryTheme = new JSONObject(discoveryJson);

                            if (discoveryTheme.optJSONObject("discovery_icon") != null) {

                                //discovery_icon
                                JSONObject discoveryIcon = discoveryTheme.optJSONObject("discovery_icon");
                                // The theme block is chosen by the same flag used elsewhere,
                                // "ezcastpro" when it is set and "mitenor" otherwise. Without that
                                // block the built-in icon is used.
                                if(discoveryIcon.optJSONObject(FeatureFlags.isPro() ? "ezcastpro" : "mitenor" ) != null) {
                                    // The optJSONObject checks above already confirmed both keys,
                                    // so these getJSONObject calls don't throw.
                                    JSONObject iconTheme = discoveryTheme.getJSONObject("discovery_icon").getJSONObject(FeatureFlags.isPro() ? "ezcastpro" : "mitenor"  );
                                    //find the icon in the theme icon list
                                    if (item instanceof DeviceItemHandler) {
                                        // holder is assigned in both branches above and so isn't
                                        // effectively final; the anonymous callback needs this
                                        // copy.
                                        ItemViewHolder finalHolder = holder;
                                        ((DeviceItemHandler) item).setCallback(new DeviceItemHandler.HandlerCallback() {

                                            @Override
                                            public void onSuccess(String url) {
                                                // The relative icon path is resolved against the
                                                // base URL of the device currently held by
                                                // DeviceManager, not the listed item, then loaded
                                                // into the icon view.
                                                String getdeviceUrl = MiteNorUrls.getDeviceBaseUrl(DeviceManager.getInstance().getDeviceInfo());
                                                String iconUrl = nameHelper.getImagePath(getdeviceUrl, url);
                                                ImageLoaderHolder.getImageLoader(getActivity()).displayImage(iconUrl, finalHolder.iconView);
                                            }

                                            @Override
                                            public void onError(int error_code) {
                                                // Any theme lookup error falls back to the item's
                                                // preset icon.
                                                finalHolder.iconView.setImageResource(item.getIconResId());
                                            }

                                        });
                                        ((DeviceItemHandler) item).applyTheme(iconTheme);
                                    } else {
                                        //item is not a DeviceItemHandler; using preset image resources
                                        holder.iconView.setImageResource(item.getIconResId());
                                    }
                                }else{
                                    //icon display info can not be found in discovery icon; using preset image resources
                                    holder.iconView.setImageResource(item.getIconResId());
                                }
                            }else{
                                //discovery icon key can not be found
                                holder.iconView.setImageResource(item.getIconResId());
                            }


                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        //no theme available; using preset image in resources
                        holder.iconView.setImageResource(item.getIconResId());
                    }

                    // Highlights the icon when the name equals the saved device name and the item
                    // either has an address or is a simple item, as the demo row is; a name match
                    // with an empty address on another type stays unhighlighted.
                    if(item.getName().equals(deviceModel) && (!item.getIpAddress().isEmpty() || item instanceof SimpleDeviceItem)) {
                        holder.iconView.setSelected(true);
                    }
                    else {
                        holder.iconView.setSelected(false);
                    }

                    // Simple items show no badge; other items show the direct-mode or the
                    // client-mode badge depending on isDirectMode.
                    if(item instanceof SimpleDeviceItem){
                        //clean connection way
                        holder.connectionView.setImageResource(android.R.color.transparent);

                    }else if(item.isDirectMode()){
                        holder.connectionView.setImageResource(R.drawable.direct_mode);
                    }else{
                        holder.connectionView.setImageResource(R.drawable.client_mode);
                    }

                    return rowView;
                // The switch listener is attached only when the separator is first inflated. With
                // location services off it shows the explanation and opens the location settings
                // with request 575, handled in onActivityResult; with them on it requests
                // permissions, after the explanation when coarse location isn't yet granted.
                case 1:
                    if (rowView==null){
                        seperator_holder = new DeviceListAdapter.SeparatorViewHolder();
                        rowView = inflater.inflate(R.layout.device_list_item_wifi_seperator, parent, false);
                        wifiApSwitch = (CustomSwitch) rowView.findViewById(R.id.wifi_ap_switch);
                        wifiApSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                //Intercept the click action
                                if (!isLocationEnabled()) {
                                    showLocationPermissionDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Open location settings page
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, 575);
                                        }
                                    });
                                    return;
                                }

                                //now Location enable is true
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                                    // Even when coarse location is already granted the request
                                    // still runs; Dexter then reports both permissions and
                                    // applyWifiScan gets the switch's new state, on or off.
                                    requestLocationPermissions(checked);
                                } else {
                                    //need to check permission, include the "never ask" case
                                    showLocationPermissionDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestLocationPermissions(checked);
                                        }
                                    });
                                }

                            }
                        });

                        //Init wifiApSwitch open by default if having permission(deal with permission grant by manual)
                        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                                && isLocationEnabled()) {
                            wifiApSwitch.setChecked(true);
                            showSeparatorProgress();
                        }

                        seperator_holder.progressBar = (ProgressBar) rowView.findViewById(R.id.wifi_seperator_progressbar);
                        rowView.setTag(seperator_holder);
                    } else {
                        seperator_holder = (DeviceListAdapter.SeparatorViewHolder) convertView.getTag();
                    }
                    // Refreshed on every bind, so show and hide act on the separator row that is
                    // on screen now.
                    separatorProgress = seperator_holder.progressBar;
                    return rowView;

            }
            return rowView;
        }

        public void showSeparatorProgress(){
            // Needs both a bound separator and a checked switch; the null check on the progress
            // bar comes first and only holds once the switch has been created in the same
            // inflation.
            if (separatorProgress != null && wifiApSwitch.isChecked()) {
                separatorProgress.setVisibility(View.VISIBLE);
            }
        }

        public void hideSeparatorProgress(){
            // INVISIBLE rather than GONE keeps the separator row at the same height.
            if (separatorProgress!=null){
                separatorProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Whether an equal typed item is already listed
    private synchronized boolean containsDirectItem(BaseDeviceItem baseDeviceItem) {
        List list = adapter.getItems();
        if (baseDeviceItem instanceof TypedDeviceItem) {
            for (BaseDeviceItem item : (List<BaseDeviceItem>)list) {
                if (item instanceof TypedDeviceItem) {
                    if(item.equals(baseDeviceItem))return true;
                }
            }
        }
        return false;
    }

    private void postDelayed2(final DelayCallback callback, int millis) {
        // The no-argument Handler binds to the calling thread's Looper; restartScan is reached
        // from the refresh listener on the main thread, so the callback runs there too.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                callback.onDelayElapsed();
            }
        }, millis);
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    private void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Bluetooth search starts only with Wi-Fi on; otherwise an alert with an empty title asks the
     * user to turn Wi-Fi on.
     */
    private void startBluetoothSearch() {
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiMgr.isWifiEnabled()) {
            startActivity(new Intent(getContext(), BluetoothSearchActivity.class));
        }else{
            Dialogs.showAlert(getActivity(), "", getString(R.string.text_please_turnon_wifi));
        }
    }

    //customized function for search button to start bluetooth device searching
    protected void  searchBluetoothDevice() {
        // hasLocationPermissions is true when at least one required permission is missing; then
        // the rationale is shown and OK requests them with code 901, and when all are granted the
        // search starts directly.
        if(hasLocationPermissions()) {
            PermissionDialogs.showRationale(getActivity(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(), getRequiredPermissions(), 901);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            startBluetoothSearch();
        }
    }

    private String[] getRequiredPermissions() {
        // Below Android 12 the list has the two location permissions; from Android 12 on it has
        // four, with Bluetooth connect and scan added.
        boolean isLowerThanS = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;

        // Copied into a LinkedList because the list from Arrays.asList has a fixed size and add
        // would throw.
        List<String> permissions = new LinkedList<>(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION));

        if(!isLowerThanS){
            //Android 12+ bluetooth permission
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        String[] permissionArray = new String[permissions.size()];
        permissionArray = permissions.toArray(permissionArray);

        return permissionArray;
    }

    /**
     * Only request 901 counts. The first denied entry returns at once; an empty result array, as a
     * cancelled request gives, leaves the flag false. For example [GRANTED, GRANTED] starts the
     * search and [GRANTED, DENIED] does not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean permissionGranted = false;

        switch(requestCode){
            case 901:
                for(int grantResult : grantResults){
                    if(grantResult != PermissionChecker.PERMISSION_GRANTED ) {
                        return;
                    }
                    permissionGranted = true;
                }
                break;
        }

        if(permissionGranted){
            startBluetoothSearch();
        }
    }

    /**
     * Creates the collector with the given context if onAttach hasn't yet; if its constructor
     * throws IllegalStateException the init error is shown and the filter is dropped. Filters
     * added here stay until a debug-mode resume clears them.
     */
    public void addDeviceFilter(Context context, DeviceItemFilter deviceItemFilter) {
        if(itemCollector == null) {
            try {
                itemCollector = new DeviceItemCollector(context);
            }catch(IllegalStateException e) {
                //well, in this kind of error, we will just have to close the dialog.
                showInitError();
                return;
            }
        }
        itemCollector.addFilter(deviceItemFilter);
    }

    /**
     * Asks the given address for device info with a 3000 ms timeout and selects a new
     * TypedDeviceItem on success without adding it to the list; a timeout does nothing.
     */
    public void selectDeviceByAddress(String ipAddress) {
        GetDeviceInfoHelper deviceInfoHelper = new GetDeviceInfoHelper(getContext());
        deviceInfoHelper.setTargetIp(ipAddress);
        deviceInfoHelper.setTimeoutMs(3000);
        // select the device once its info has been fetched
        deviceInfoHelper.setCallback(new GetDeviceInfoHelper.DeviceCallback() {
            @Override
            public void onTimeout() {
            }

            @Override
            public void onDeviceFound(DeviceInfo info) {
                listener.onDeviceItemSelected(new TypedDeviceItem(info));
            }
        });
        deviceInfoHelper.startSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists before any collector callback can arrive, because the collector only
        // starts in onResume.
        adapter = new DeviceListAdapter();

        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen);

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Shows a non-cancelable alert on the activity and dismisses this fragment straight away; the
     * alert's OK then calls notifyBack, which does nothing while the list is not dismissable.
     */
    private void showInitError() {
        //alert user
        new AlertDialog.Builder(getActivity())
                .setMessage("INIT Error, please retry.")
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyBack();
                            }
                        }
                )
                .setCancelable(false)
                .create()
                .show();

        this.dismiss();
    }

    /**
     * Subclasses may return another layout, but it must contain every id that onCreateView looks
     * up.
     */
    protected int getLayoutResId() {
        return R.layout.device_list_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Taps outside don't close the dialog, so dismissal only goes through the host listener.
        getDialog().setCanceledOnTouchOutside(false);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(getLayoutResId(), container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_view);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Wi-Fi is switched on first, when not already connected, so the scan that
                // restarts has a radio to use.
                enableWifi();
                restartScan();
            }
        });

        headerView = rootView.findViewById(R.id.header);
        listView = (ListView) rootView.findViewById(R.id.app_listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // top of the first item, 0 when there is no child
                int topOfFirstItem = (listView != null && listView.getChildCount() != 0) ? listView.getChildAt(0).getTop() : 0;
                // enable refreshing only when the list is scrolled to the very top
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topOfFirstItem >= 0);
            }
        });

        emptyView = rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.INVISIBLE);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Separator clicks are ignored, which also keeps getItem's null from reaching the
                // code below.
                if(!adapter.isSelectable(position)){
                    return;
                }
                BaseDeviceItem item = adapter.getItem(position);
                // Choosing a simple item, such as the demo row, clears the stored last device
                // before the host is told.
                if(item instanceof SimpleDeviceItem)LastDevicePrefs.clearLastDevice(getActivity());
                listener.onDeviceItemSelected(item);
            }
        });

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is consumed so the dialog is not dismissed directly. The host
                // decides through onDismissRequested.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    notifyBack();
                    return true;
                }
                return false;
            }
        });

        // connect-helper
        rootView.findViewById(R.id.connect_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConnectGuideActivity.class);
                // Starts the guide in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //start in a new task

                startActivity(intent);
            }
        });

        // miracode
        directLinkLayout = rootView.findViewById(R.id.direct_link_layout);
        miracodeTextView = (TextView) rootView.findViewById(R.id.miracode_text_view);
        miracodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The miracode entry replaces the device list.
                directLinkLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);
            }
        });

        // update header visibility
        if(miracodeListener != null && FeatureFlags.isMiracodeEnabled()) {
            headerView.setVisibility(View.VISIBLE);
        }else {
            headerView.setVisibility(View.GONE);
        }

        miracodeEditText = (EditText) rootView.findViewById(R.id.mira_code_edit_text);
        View miracodeButton = rootView.findViewById(R.id.mira_code_button);
        miracodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(miracodeListener != null) {
                    // The field text goes out as typed, empty text included; the analytics screen
                    // view is sent only when a listener handled it.
                    miracodeListener.onMiracodeSubmitted(miracodeEditText.getText().toString());
                    // report guide
                    GaTracker.sendScreenView("mitenor/miracode_mode");
                }
            }
        });

        searchButton = (DragAbleFloatingActionButton) rootView.findViewById(R.id.button_search_bt_device);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBluetoothDevice();
            }
        });

        // Hidden right after its click handler is set, so searchBluetoothDevice runs only if the
        // button is made visible again.
        searchButton.setVisibility(View.GONE);

        progressView = rootView.findViewById(R.id.device_list_progress_view);
        View image = rootView.findViewById(R.id.device_list_progressImage);
        // Assumes the progress image's background is an AnimationDrawable; any other drawable
        // makes this cast throw.
        progressAnimation = (AnimationDrawable) image.getBackground();

        //toggle QR mode detection
        if(!FeatureFlags.isMiracodeEnabled() && this.qrListener != null) {
            rootView.findViewById(R.id.qr_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // report guide
                    GaTracker.sendEvent("guide", "start guide", "QRCode");

                    qrListener.onQrToggled(true);
                }
            });
        }else {
            rootView.findViewById(R.id.layout_qr_button).setVisibility(View.GONE);
        }

        // Hook for subclasses; setupToolbar still looks up the toolbar in rootView, not in the
        // decorated view.
        View decoratedView = decorateView(rootView);

        setupToolbar();
        return decoratedView;
    }

    private void setupToolbar() {
        // Skipped when the host isn't an AppCompatActivity. Otherwise the toolbar becomes the
        // activity's support action bar, and both the arrow menu item and the navigation icon go
        // through notifyBack.
        if(this.getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity)this.getActivity();

            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            if(searchText.isEmpty()){
                toolbar.setTitle(getResources().getString(R.string.device_list_title));
            }
            toolbar.setNavigationIcon(getActivity().getDrawable(R.drawable.ic_home));
            appCompatActivity.setSupportActionBar(toolbar);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    if (menuItem.getItemId() == R.id.action_arrow) {
                        notifyBack();
                        return true;
                    }
                    return false;
                }
            });

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyBack();
                }
            });
        }
    }

    // by default, we will just return the same view, subclasses may decide to add more to
    // it by adding more views to it.
    protected View decorateView(View rootView) {
        // Returns the root view unchanged; an override can wrap it or add views.
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each listener is taken from the activity only when it implements that interface; ones
        // set earlier by the setters are overwritten in that case.
        if(activity instanceof Listener) {
            setListener((Listener) activity);
        }

        if(activity instanceof QrListener) {
            setQrListener((QrListener) activity);
        }

        if(activity instanceof MiracodeListener) {
            setMiracodeListener((MiracodeListener) activity);
        }

        // The collector may already exist from addDeviceFilter; then it is reused, and each attach
        // adds another WifiScanSource to it.
        if(itemCollector == null) {
            itemCollector = new DeviceItemCollector(activity);
        }

        try {
            itemCollector.addSource(new WifiScanSource());
        }catch(IllegalStateException e) {
            // A failure to add the source shows the init error, but the item listener below is
            // still set.
            showInitError();
        }catch(Exception e) {
            showInitError();
        }

        itemCollector.setListener(new DeviceItemListener() {
            @Override
            public void onItemRemoved(BaseDeviceItem removedItem) {
                // Removal goes through the adapter so the typed-item count stays right, then the
                // rows are redrawn and the empty view rechecked.
                adapter.removeItem(removedItem);
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }

            @Override
            public void onItemAdded(BaseDeviceItem addedItem) {

                // Items for the currently connected SSID and typed items already listed are
                // dropped; auto-selection runs before the add, so the host can get a selection
                // before the row is drawn.
                if(shouldShowItem(addedItem) && !containsDirectItem(addedItem)){
                    if(listenForDevices) {
                        connectIfSelected(addedItem);
                    }
                    adapter.addItem(addedItem);
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                }
            }
        });
    }

    /**
     * Hides a scan result whose SSID equals the connected SSID after both have their quotes
     * removed, so a quoted "Room-A" and a bare Room-A match; every other item type is shown.
     */
    private boolean shouldShowItem(BaseDeviceItem item) {
        if (item instanceof ScanResultDeviceItem) {
            String ssid = NetworkUtils.cleanQuotedValue(item.getSsid());
            String connectedSsid = NetworkUtils.cleanQuotedValue(WifiUtils.getConnectedSsid(getActivity()));
            boolean connectedToTheSameDevice = connectedSsid != null && connectedSsid.equals(ssid);
            return !connectedToTheSameDevice;
        }

        return true;
    }


    @Override
    public void onDestroy() {
        // Frees the collector, turns off auto-connect and gives the activity back the orientation
        // recorded on the first resume.
        itemCollector.release();
        listenForDevices = false;
        getActivity().setRequestedOrientation(savedOrientation);
        super.onDestroy();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setMiracodeListener(MiracodeListener listener) {
        this.miracodeListener = listener;
    }

    public void setQrListener(QrListener qrListener) {
        this.qrListener = qrListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops while paused; onResume resets the list and starts again.
        itemCollector.stop();
        listenForDevices = false;
    }

    private boolean isOnWifi() {
        // True only for an active network that is connected and of Wi-Fi type; enableWifi uses it.
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        return mWifi != null &&
                mWifi.isConnected() &&
                mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void updateEmptyView() {
        // A reset leaves the demo row and the separator, so right after it the count is 2 and the
        // empty view stays hidden.
        if(adapter.getCount() < 1) {
            showEmptyView();
        }else {
            hideEmptyView();
        }
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.INVISIBLE);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records the orientation only on the first resume, then forces sensor portrait on every
        // resume.
        if (!orientationSaved) {
            savedOrientation = getActivity().getRequestedOrientation();
            orientationSaved = true;
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if(!FeatureFlags.isMiracodeEnabled()) {
            checkPlayServices();
        }

        // Outside debug mode a new capability filter and a new SSID group filter are added on
        // every resume without clearing; in debug mode every filter, including those from
        // addDeviceFilter, is cleared and only the AirPlay filter remains.
        if(!MiteNorUrls.isDebugMode(getActivity())){
            itemCollector.addFilter(new CapabilityFilter());
            itemCollector.addFilter(new SsidGroupFilter());
        }else {
            itemCollector.clearFilters();
            itemCollector.addFilter(new AirPlayItemFilter());
        }

        // The list is cleared before the collector starts, so only items found in this run fill
        // it.
        adapter.reset();
        adapter.notifyDataSetChanged();

        itemCollector.start();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing before inflating keeps the toolbar items from piling up on each prepare.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.menu_toolbar, menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is shown embedded rather than as a dialog; then
        // there is no window to animate.
        if (getDialog() == null)
            return;

        getDialog().getWindow().setWindowAnimations(R.style.dialog_slide_animation);
    }

    /**
     * Stops the collector, clears the list to [demo, separator] and shows the spinner; after 1500
     * ms the spinner stops and the collector starts again, so nothing new arrives during the wait.
     */
    private void restartScan() {
        itemCollector.stop();

        adapter.reset();
        adapter.notifyDataSetChanged();
        showRefreshing();

        // wait 1.5 seconds before restarting the scan
        postDelayed2(new DelayCallback() {

            @Override
            public void onDelayElapsed() {
                stopRefreshing();
                itemCollector.start();
            }

        }, 1500);
    }


    private void enableWifi() {
        //we enable the WiFi only if we are not on a connected WiFi
        //and the hotspot is not enabled.
        WifiApManager wifiApManager = new WifiApManager(getActivity());
        // Wi-Fi is left as it is when a Wi-Fi network is already connected or the hotspot is on.
        boolean wifiApEnabled = wifiApManager.isWifiApEnabled();
        if(isOnWifi() || wifiApEnabled) {
            return;
        }

        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiMgr.setWifiEnabled(true);
    }

    private boolean hasLocationPermissions() {

        // From Android 12 on, the two Bluetooth permissions count as well; the result is true when
        // any checked permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED);
        } else {
            return (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        }
    }

    private void applyWifiScan(boolean checked) {
        // Does nothing when the preference for finding Wi-Fi access points is off.
        if(!MiteNorPreferenceActivity.shouldFindWifiAp(getActivity())){
            return;
        }

        if(itemCollector != null){
            if(checked){
                adapter.showSeparatorProgress();
                wifiResultManager = new WifiResultManager(getActivity());
                itemCollector.addSourceAndStart(wifiResultManager,true);
            }else{
                adapter.hideSeparatorProgress();
                itemCollector.removeSource(wifiResultManager);
                // Remove ScanResultDeviceItem from ListView
                CopyOnWriteArrayList<BaseDeviceItem> items = new CopyOnWriteArrayList<>(adapter.items); //make a new instance
                for(BaseDeviceItem item: items){
                    if(item instanceof ScanResultDeviceItem && adapter.items.contains(item)) adapter.items.remove(item);
                }

                adapter.notifyDataSetChanged();// refresh listview
            }
        }
    }

    // Shows the location permission explanation; the given listener runs on OK.
    private void showLocationPermissionDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage(R.string.location_permission_dialog_text)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from location settings: with location now on, the permission request runs as
        // if the switch had been turned on; otherwise the switch is reset through
        // setCheckedByCode.
        if(requestCode == 575) {
            if(isLocationEnabled()) {
                requestLocationPermissions(true);
            }else{
                adapter.wifiApSwitch.setCheckedByCode(false);
            }
        }
    }

    /**
     * Either the GPS or the network provider being on counts as enabled; an exception from either
     * check counts as that provider being off.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled || network_enabled;

    }

    /**
     * Asks for coarse and fine location through Dexter; with both granted applyWifiScan gets the
     * switch state. Otherwise the switch is turned off and the spinner hidden, and when no
     * rationale should be shown for coarse location the app's details page in the system settings
     * opens so the user can grant it there.
     */
    private void requestLocationPermissions(boolean checked) {
        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            applyWifiScan(checked);
                        }else {
                            adapter.wifiApSwitch.setCheckedByCode(false);
                            adapter.hideSeparatorProgress();
                            //Also, in the case of never ask again
                            if ( !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                                //Open the App's Details (Settings) to let user turn on permissions
                                Intent intent = new Intent();
                                intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                                intent.setData( Uri.fromParts("package", getActivity().getPackageName(), null ));
                                startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // use default dialog
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Callback that postDelayed2 runs once the delay has passed; restartScan uses it to start
     * scanning again.
     */
    public interface DelayCallback {
        void onDelayElapsed();
    }
}
