/*
 * Lists the cloud-storage apps a user can pick from and reports the choice to a listener.
 * collectCloudApps builds the list once, when the view is created. It first passes the list to
 * CloudStorageItemLoader.load, then adds any installed app that matches a package for the current
 * locale's country, and finally adds a fixed "SAF" entry. The adapter and the click handler both
 * read the same items field, so a row's position is also its index in that list. The listener
 * hears about each tapped row and about the fragment being destroyed.
 */
package com.teltetix.iezvu;

import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.mitenor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import device.DeviceSupportChecker;

public class CloudStorageListDialogFragment extends DialogFragment {

    private ListView listView;
    private CloudAppAdapter adapter;
    /**
     * Replaced in initViews before the adapter is attached, so the adapter never sees the initial
     * empty list once rows are drawn.
     */
    private List<CloudAppItem> items = new ArrayList<CloudAppItem>();
    OnCloudStorageSelectedListener listener;

    /**
     * Gets back the packageName of the tapped row, which for the last row is the literal "SAF"
     * rather than an installed package.
     */
    public interface OnCloudStorageSelectedListener {
        public void cloudStorageListClosed();
        public void onItemClicked(String packageName);
    }

    /**
     * Uses the default locale's region code, so a device set to the locale zh_TW gives "TW" and a
     * one-item list; any other region gives an empty list.
     */
    private List getCountryPackages() {
        List packages = new ArrayList();
        String country = Locale.getDefault().getCountry();

        if(country.equals("CN" ) || country.equals("TW") || country.equals("HK")) {
            packages.add("com.baidu.netdisk");
        }
        return packages;
    }

    /**
     * The loader runs first and the SAF item is added last, so the SAF entry always ends the list,
     * after any loader items and country-matched apps.
     */
    private List collectCloudApps(PackageManager packageManager) {
        List countryPackages = getCountryPackages();
        List installApps = DeviceSupportChecker.getInstalledApps(packageManager);
        List cloudApps = new ArrayList();
        CloudAppItem appItem;

        CloudStorageItemLoader.load(this, cloudApps);

        // Compares every installed app with every country package, so matches appear in
        // installed-app order, and each one gets its icon and label from the PackageManager.
        for (ApplicationInfo installApp : (List<ApplicationInfo>)installApps) {
            for(String countryPkg : (List<String>)countryPackages) {
                if(countryPkg.equals(installApp.packageName)) {
                    appItem = new CloudAppItem();
                    appItem.icon = packageManager.getApplicationIcon(installApp);
                    appItem.packageName = installApp.packageName;
                    appItem.label = packageManager.getApplicationLabel(installApp).toString();
                    cloudApps.add(appItem);
                }
            }
        }

        // SAF item
        appItem = new CloudAppItem();
        // This entry has no installed package behind it; "SAF" only marks the row so a listener
        // can tell it apart from real package names.
        appItem.label = getString(R.string.listitem_content_saf);
        appItem.packageName = "SAF";
        appItem.icon = getResources().getDrawable(R.drawable.more_cloud_drive);
        cloudApps.add(appItem);

        return cloudApps;
    }

    private void initViews(View listLayout) {
        PackageManager pm;
        pm = getActivity().getPackageManager();
        items = collectCloudApps(pm);
        // The layout is shared with the DLNA list dialog, which uses this help button; here it is
        // hidden but still takes up its space.
        listLayout.findViewById(R.id.buttonHelp).setVisibility(View.INVISIBLE);
        TextView emptyText = (TextView) listLayout.findViewById(R.id.empty_view_text);
        adapter = new CloudAppAdapter();
        listView = (ListView) listLayout.findViewById(R.id.app_listview);
        // The empty view is shown only when the adapter has no rows; since the SAF item is always
        // added, this list never has zero rows.
        listView.setEmptyView(listLayout.findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored until setListener has been called, and position can index items
                // directly because getView draws rows from that same list.
                if (listener != null) {
                    listener.onItemClicked(items.get(position).packageName);
                }
            }
        });
    }

    public void setListener(OnCloudStorageSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the dialog window, not a parent view, decides the final
        // size.
        View listLayout = inflater.inflate(R.layout.dlna_support_list_dialogfragment, null);
        initViews(listLayout);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle("Cloud Storage List");
        return listLayout;
    }

    @Override
    public void onDestroy() {
        // Tells the listener the list has closed before the framework tears the fragment down,
        // whether it was dismissed or destroyed with its activity.
        if (listener != null)
            listener.cloudStorageListClosed();
        super.onDestroy();
    }

    public class CloudAppAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CloudAppAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Both getItem and getItemId return the position; callers read row data from items
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CloudAppViewHolder holder;
            // Recycled rows keep their looked-up views in the tag, so findViewById runs only when
            // a row view is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cloud_storage_list_item, null);
                holder = new CloudAppViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.name = (TextView) convertView.findViewById(R.id.app_name);
                convertView.setTag(holder);
            } else {
                holder = (CloudAppViewHolder) convertView.getTag();
            }
            CloudAppItem appItem = items.get(position);
            holder.name.setText(appItem.label);
            holder.icon.setImageDrawable(appItem.icon);
            return convertView;
        }

        private class CloudAppViewHolder {
            TextView name;
            ImageView icon;
        }
    }

    static class CloudAppItem {
        String packageName;
        String label;
        Drawable icon;
    }
}
