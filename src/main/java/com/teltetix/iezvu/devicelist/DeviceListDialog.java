/*
 * Shows the devices that a DeviceItemCollector finds in a list dialog and forwards a chosen device
 * or a cancel to a DeviceSelectionListener. onAttach builds the collector and registers callbacks
 * that add or remove items in the adapter. Each onResume reloads the list and starts searching,
 * onPause stops searching and onDestroy releases the collector. Items pass a visibility filter and
 * a duplicate check before they are added, and demo items are kept at the end of the list.
 * Subclasses can swap the layout through getLayoutId and adjust the inflated view through
 * decorateView.
 */
package com.teltetix.iezvu.devicelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.ErrorDialog;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.devicelist.item.DemoDeviceItem;
import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.DeviceKey;
import com.teltetix.iezvu.devicelist.item.EZChannelItem;
import com.teltetix.iezvu.devicelist.search.DeviceSearchListener;
import com.teltetix.iezvu.GuidePrefs;
import com.teltetix.iezvu.feature.Capabilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialog extends DialogFragment {

    /**
     * Used without null checks by the cancel button, back key, item clicks and the init-error
     * alert, so it must be set before any of these fire, either through the setter or by the
     * activity implementing the interface.
     */
    private DeviceSelectionListener selectionListener;
    private ErrorDialog errorDialog;
    private ListView listView;
    private View emptyView;
    private ProgressBar progressBar;
    private ImageButton refreshButton;
    private DeviceListAdapter adapter;
    private String title = "Devices";

    /**
     * Can already exist before attach if startCollecting ran first, so onAttach creates one only
     * when it is still null.
     */
    private DeviceItemCollector collector;

    public void setSelectionListener(DeviceSelectionListener deviceSelectionListener) {
        selectionListener = deviceSelectionListener;
    }

    protected int getLayoutId() {
        return R.layout.device_list_dialog;
    }

    protected View decorateView(View view) {
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before onCreateView and onResume use it, so it lives as
        // long as the fragment rather than its view.
        adapter = new DeviceListAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that implements the interface becomes the listener on attach, replacing any
        // listener that was set earlier.
        if (activity instanceof DeviceSelectionListener) {
            setSelectionListener((DeviceSelectionListener) activity);
        }

        if (collector == null) {
            collector = new DeviceItemCollector(activity);
        }
        try {
            // Any failure while adding the source shows the init error, and both catch branches do
            // the same. The wifi manager and event listener are still set afterwards.
            collector.addDeviceSource(new DeviceSource());
        } catch (IllegalStateException ise) {
            showInitError(activity);
        } catch (Exception e) {
            showInitError(activity);
        }
        collector.setWifiResultManager(new WifiResultManager(activity));
        collector.setDeviceEventListener(new DeviceEventListener() {

            @Override
            public void onDeviceAdded(DeviceItem deviceItem) {
                // Items are dropped silently when they match the current device or duplicate an
                // EZChannel entry already listed. Added items also refresh the empty-view state.
                if (isVisibleDevice(deviceItem) && !hasDuplicate(deviceItem)) {
                    adapter.addItem(deviceItem);
                    adapter.notifyDataSetChanged();
                    updateEmptyView();
                } else {
                    return;
                }
            }

            @Override
            public void onDeviceRemoved(DeviceItem deviceItem) {
                // Removal relies on DeviceItem equality, and the empty view is refreshed because
                // the list may now be empty.
                adapter.removeItem(deviceItem);
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setCanceledOnTouchOutside(false);
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns, so it is called here, before inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(getLayoutId(), container, false);
        listView = (ListView) view.findViewById(R.id.app_listview);
        emptyView = view.findViewById(R.id.empty_view);
        // The empty view starts hidden and is shown only by updateEmptyView, once a device event
        // leaves the list empty.
        emptyView.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) view.findViewById(R.id.device_list_progressbar);

        refreshButton = (ImageButton)view.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh first tries to turn Wi-Fi on, then clears the list and restarts
                // searching after a delay.
                enableWifi();
                startRefresh();
            }
        });
        View cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectionListener.onCancel();

            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                selectionListener.onDeviceSelected(adapter.getItemAt(i));
            }
        });

        LinearLayout titleLayout = (LinearLayout)view.findViewById(R.id.title_image_place);
        addTitleIcons(titleLayout);

        getDialog().getWindow()
                .setBackgroundDrawableResource(R.color.translucent_black);
        getDialog().setTitle(title);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only the back key is consumed, and it cancels through the listener. Any other
                // key returns false, so the dialog's default handling applies.
                boolean eventHandled = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        selectionListener.onCancel();
                        eventHandled = true;
                        break;
                }
                return eventHandled;
            }
        });

        // decorateView runs last, so subclasses see a fully wired view.
        return decorateView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        checkGooglePlayServices();
        // Reloading wipes the found devices and leaves only the demo entry, if any, so each resume
        // starts with a fresh search.
        adapter.reload();
        adapter.notifyDataSetChanged();

        collector.startSearch();
    }

    @Override
    public void onPause() {
        super.onPause();
        collector.stopSearch();
    }

    @Override
    public void onDestroy() {
        collector.release();
        super.onDestroy();
    }

    /**
     * Holds the displayed items in a plain list that device events, reload and getView all read.
     * Position i maps directly to the list index, and getItemId returns that index.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private List<DeviceItem> items = new ArrayList<DeviceItem>();

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        public List<DeviceItem> getItems() {
            return items;
        }

        /**
         * Demo items are appended at the end, and every other item is inserted before the current
         * last one. For example, [Demo] plus A gives [A, Demo], then adding B gives [A, B, Demo].
         * Without a demo item the same rule applies, so [A] plus B gives [B, A].
         */
        public void addItem(DeviceItem item) {
            if (item instanceof DemoDeviceItem) {
                items.add(items.size(), item);
            } else {
                int index = items.size() == 0 ? 0 : (items.size() - 1);
                items.add(index, item);
            }
        }

        public void removeItem(DeviceItem item) {
            if (items.contains(item)) {
                items.remove(item);
            }
        }

        public void reload() {
            // The list is emptied, and the demo entry comes back only when demo support is on and
            // this dialog is not an EZChannelDeviceList.
            items.clear();
            //for EZChannel, we shouldn't show the demo device for EZChannelDeviceList
            if(Capabilities.supportsDemo() && !(DeviceListDialog.this instanceof EZChannelDeviceList)) {
                DemoDeviceInfo info = DemoDeviceInfo.getInstance();
                addItem(new DemoDeviceItem(info));
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public DeviceItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Row views are recycled when supplied, so every field of the row is set below on each
            // call, including hiding the info line, to clear values left from an earlier item.
            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.device_list_item, viewGroup, false);
            }
            DeviceItem item = getItemAt(i);
            TextView text = (TextView) convertView.findViewById(R.id.name);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            ImageView mode = (ImageView) convertView.findViewById(R.id.connection_way);
            TextView info = (TextView)convertView.findViewById(R.id.info);
            if(!item.getExtraInfo().isEmpty()) {
                // Shown as the label in parentheses followed by the info, only when extra info is
                // not empty.
                info.setText("(" + item.getExtraLabel() + ")" + item.getExtraInfo());
                info.setVisibility(View.VISIBLE);
            } else {
                info.setVisibility(View.GONE);
            }


            text.setText(item.getName());
            icon.setImageResource(item.getIconResId());

            // The connection icon shows direct or client mode. Demo items get a transparent icon
            // because they have no connection mode.
            if (item instanceof DemoDeviceItem) {
                //for demo device we don't need to set the connection icon state
                mode.setImageResource(android.R.color.transparent);
            } else if (item.isDirectMode()) {
                mode.setImageResource(R.drawable.direct_mode);
            } else {
                mode.setImageResource(R.drawable.client_mode);
            }
            return convertView;
        }
    }

    /**
     * The button stays disabled until the delayed callback runs, so repeated taps cannot start
     * overlapping refreshes. The search is stopped and the list reset before the progress bar
     * shows.
     */
    private void startRefresh() {
        refreshButton.setEnabled(false);
        collector.stopSearch();
        adapter.reload();
        adapter.notifyDataSetChanged();
        showProgress();

        runAfterDelay(new RefreshCallback() {

            @Override
            public void onRefresh() {
                hideProgress();
                // Searching runs only while the dialog is resumed; onResume starts it otherwise.
                if (isResumed()) {
                    collector.startSearch();
                }
                refreshButton.setEnabled(true);
            }
        }, 1500);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public interface RefreshCallback {
        void onRefresh();
    }

    private void updateEmptyView() {
        // The demo item counts, so the empty view shows only when the list holds no items at all.
        if (adapter.getCount() < 1) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView() {
        emptyView.setVisibility(View.INVISIBLE);
    }

    private void runAfterDelay(final RefreshCallback callback, int delayMils) {
        // The Handler binds to the calling thread's looper. The callers here run on the main
        // thread, so the callback touches views on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onRefresh();
            }
        }, delayMils);
    }


    private boolean isWifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only for a connected active network of Wi-Fi type. Having no active network counts
        // as not Wi-Fi.
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Only EZChannelItem entries are checked, by equality against EZChannel items already listed.
     * Items of any other type are never treated as duplicates. The lock is the dialog instance.
     */
    private synchronized boolean hasDuplicate(DeviceItem deviceItem) {
        List<DeviceItem> items = adapter.getItems();
        if (deviceItem instanceof EZChannelItem) {
            for (DeviceItem item : items) {
                if (item instanceof EZChannelItem && item.equals(deviceItem)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isVisibleDevice(DeviceItem deviceItem) {
        // Only items that are a DeviceKey are filtered. Such an item is hidden when its hashed id
        // equals the hash of the stored current device id, and no stored hash means nothing is
        // hidden.
        if (deviceItem instanceof DeviceKey) {
            String key = DeviceKey.hashKey(deviceItem.getId());
            String currentMd5Key = DeviceKey.hashKey(GuidePrefs.getCurrentDeviceId(getActivity()));
            if (currentMd5Key != null && currentMd5Key.equals(key)) {
                return false;
            }
        }
        return true;

    }

    private void enableWifi() {
        WifiApManager wifiApManager = new WifiApManager(getActivity());
        boolean apIsOn = false;
        if (wifiApManager != null) {
            apIsOn = wifiApManager.b();
        }
        // Wi-Fi is switched on only when the active network is not Wi-Fi and the flag read from
        // WifiApManager is false.
        if (!isWifiNetwork() && !apIsOn) {
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }
    }

    private boolean checkGooglePlayServices() {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if ((status != ConnectionResult.SUCCESS)) {
            // Google Play services is not available/updated/enabled
            if(errorDialog == null) {
                errorDialog = new ErrorDialog();
                errorDialog.init(getActivity(), R.string.google_service_error, new ErrorDialog.ResolveListener() {
                    @Override
                    public void onResolve() {
                        // Asks Play services for the resolving intent for this status. It is sent
                        // only when one exists, and a cancelled intent is just logged.
                        PendingIntent pendingIntent = GooglePlayServicesUtil
                                .getErrorPendingIntent(status,
                                        getActivity(), 430430);

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                if(GuidePrefs.useSystemAlert()) {
                    errorDialog.setSystemAlert(true);
                }
                errorDialog.show();
            }
            return false;
        } else {
            return true;
        }
    }

    public interface DeviceSelectionListener {
        void onDeviceSelected(DeviceItem device);

        void onCancel();
    }

    private void addTitleIcons(LinearLayout titleLayout) {
        // The first title icon is always shown. The others are appended in a fixed order, each
        // only when its capability is supported.
        titleLayout.addView(createTitleIcon(R.drawable.devicelist_title_mitenor));
        if(Capabilities.supportsEzScreen()) {
            titleLayout.addView(createTitleIcon(R.drawable.devicelist_title_ezscreen));
        }
        if(Capabilities.supportsChromecast()) {
            titleLayout.addView(createTitleIcon(R.drawable.devicelist_title_chromecast));
        }
        if(Capabilities.supportsAirPlay()) {
            titleLayout.addView(createTitleIcon(R.drawable.devicelist_title_airplay));
        }
        if(Capabilities.supportsDlna()) {
            titleLayout.addView(createTitleIcon(R.drawable.devicelist_title_dlna));
        }
    }

    private ImageButton createTitleIcon(int resId) {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageButton button = new ImageButton(getActivity());
        // Padding is in pixels, and clearing the background leaves only the image without the
        // default button frame.
        button.setPadding(5, 5, 5, 5);
        button.setLayoutParams(lp);
        button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        button.setImageResource(resId);
        button.setBackgroundResource(0);
        return button;
    }

    /**
     * This may be called before attach. If creating the collector throws IllegalStateException,
     * the error is shown with the given context and no listener is added.
     */
    public void startCollecting(Context context, DeviceSearchListener deviceSearchListener) {
        if(collector == null) {
            try {
                collector = new DeviceItemCollector(context);
            } catch (IllegalStateException ise) {
                showInitError(context);
                return;
            }
        }
        collector.addSearchListener(deviceSearchListener);
    }
    private void showInitError(Context context){
        new AlertDialog.Builder(context)
        .setMessage("INIT Error, please retry.")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                selectionListener.onCancel();
            }
        })
        .setCancelable(false)
        .create().show();
        // The dialog is dismissed at once where it is attached, and the alert's OK button still
        // calls onCancel.
        if (isAdded()) {
            dismiss();
        }
    }
}
