/*
 * Shows which installed apps a JSON catalogue lists as DLNA-capable and launches the one the user
 * taps. The catalogue comes from a string saved in preferences for the device type, or from a raw
 * resource chosen by device type. It is an object keyed by version, and one array is picked using
 * the connected device's "srcvers" parameter or the last key in string order. Installed apps are
 * matched by package name, and those whose version differs are noted in expectedVersions.
 * onCreateView must call setupViews before loadApps, because filtering writes to the empty text,
 * list view and adapter that setupViews creates. A tap records the package in a preference, then
 * launches the app, first fetching instructions when both an instruction URL and a "server"
 * argument exist.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;

import devices.DeviceTypes;
import app.util.ImageDownloadTask;
import progress.ProgressListener;
import device.DeviceManager;
import device.DeviceSupportChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLNASupportListDialogFragment extends DialogFragment implements ProgressListener {

    public interface DlnaHostMarker {}


    private ListView listView;
    private DlnaAppAdapter adapter;
    private PackageManager packageManager;
    private List appList = null;
    /**
     * Maps package name to the catalogue version (first character removed) for installed apps
     * whose versionName differs from it.
     */
    private HashMap expectedVersions = new HashMap();
    private TextView emptyText;

    OnDismissListener dismissListener;
    public interface OnDismissListener {
        public void onDismissed();
    }

    public void setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public final static String TAG = DLNASupportListDialogFragment.class.toString();
    /**
     * Maps a device type to its raw catalogue resource; getRawResourceId falls back to
     * R.raw.dlna_json for types not in the map.
     */
    private final static Map deviceResources;
    static {
        Map devices = new HashMap();
        devices.put(DeviceTypes.DEFAULT, R.raw.dlna_json);
        devices.put(DeviceTypes.MITENOR_MUSIC, R.raw.dlna_json_mitenor_music);
        deviceResources = Collections.unmodifiableMap(devices);
    }
    /**
     * Set only when the host activity implements ProgressListener; left null otherwise, so
     * showProgress and hideProgress do nothing.
     */
    private ProgressListener callback;

    /**
     * Returns false as soon as any entry's "app_name" equals the package, and true for an empty
     * array; entries that fail to parse are skipped rather than ending the search.
     */
    private boolean isAppNotRecorded(JSONArray dlnaApp, String packageName){
        if(dlnaApp.length() != 0) {
            for(int i = 0 ; i < dlnaApp.length() ; i++){
                try {
                    JSONObject jsonObject = (JSONObject)dlnaApp.get(i);
                    String appName = jsonObject.getString("app_name");
                    if(appName.equals(packageName)){
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void launchApp(String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        startActivity(intent);
    }

    /**
     * Keeps a JSON array of {"app_name": pkg} objects under the "teltetix.iezvu.dlnaApp"
     * preference. A stored value that is absent or won't parse starts a fresh array, and the
     * preference is rewritten only when the package is new, so repeated taps never duplicate an
     * entry.
     */
    private void recordLaunchedApp(String packageName) {
        String dlnaAppStr = DeviceSupportChecker.readPreference(getActivity(),"teltetix.iezvu.dlnaApp", "");
        JSONArray dlnaAppRecord;

        try {
            dlnaAppRecord = new JSONArray(dlnaAppStr);
        } catch (JSONException e) {
            e.printStackTrace();
            dlnaAppRecord = new JSONArray();
        }
        if(isAppNotRecorded(dlnaAppRecord, packageName)){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("app_name", packageName);
                dlnaAppRecord.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DeviceSupportChecker.writePreference(getActivity(), dlnaAppRecord.toString(), "teltetix.iezvu.dlnaApp","");
        }
    }

    /**
     * The file name is also used as the key, which matches how getSavedSource reads a catalogue
     * back: a file named by the device type and a key of that same name. commit() writes
     * synchronously.
     */
    public static void putPreference(Activity activity, String value, String prefFileName) {
        if(prefFileName == null){
            prefFileName = DeviceTypes.DEFAULT;
        }
        SharedPreferences sp = activity.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putString(prefFileName, value);
        prefEditor.commit();
    }

    /**
     * appList starts as every installed app and is then cut down by filterInstalledApps to
     * catalogue matches, which the adapter shows.
     */
    private void loadApps() {
        packageManager = getActivity().getPackageManager();
        appList = DeviceSupportChecker.getInstalledApps(packageManager);
        filterInstalledApps(loadJsonSource());
    }

    private void setupViews(View listLayout) {

        adapter = new DlnaAppAdapter();
        listLayout.findViewById(R.id.buttonHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getArguments().getString("server")!=null){
                }
            }
        });
        emptyText = (TextView) listLayout.findViewById(R.id.empty_view_text);
        listView = (ListView) listLayout.findViewById(R.id.app_listview);
        listView.setEmptyView(listLayout.findViewById(R.id.empty_view));
        // The package is recorded before launching, so it is stored even when the launch path
        // later fails.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String packageName = ((ApplicationInfo)appList.get(position)).packageName;
                URL instructionImage = getInstructionUrl(packageName);
                Log.d("SupportListDialogFragment", "instructionImage:"+instructionImage);
                recordLaunchedApp(packageName);
                // Downloading before launch needs both a URL and a "server" argument; without
                // either, the app is launched at once.
                if(instructionImage != null && getArguments().getString("server") != null) {
                    downloadAndLaunch(packageName, instructionImage);
                }else{
                    launchApp(packageName);
                }
            }
        });
    }

    /**
     * Progress is shown on the UI thread, the fetch runs on the thread pool, and onPostExecute
     * always hides progress and launches. An IOException during the fetch is only logged, so the
     * app still starts without saved instructions.
     */
    private void downloadAndLaunch(final String packageName, final URL url) {
        
        new AsyncTask<URL, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress(DLNASupportListDialogFragment.this);
            }

            @Override
            protected Void doInBackground(URL... params) {
                try {
                    DeviceSupportChecker.saveInstructions(DeviceSupportChecker.fetchInstructions(url, getArguments().getString("server")));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                hideProgress(DLNASupportListDialogFragment.this);
                launchApp(packageName);
                // After launch, also queues the display-link image download, which
                // downloadInstructions skips when no link exists or the image is already cached.
                downloadInstructions(getActivity(), packageName);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void downloadInstructions(Context context, String packageName) {
        URL url = getDisplayLink(packageName);
        if (url != null && !ImageDownloadTask.isCached(url)) {
            new ImageDownloadTask(context, "com.teltetix.mitenor.dlna", getDeviceType(), packageName, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loops over catalogue entries and, for each one, over installed apps, so results follow
     * catalogue order and a package listed twice would be added twice. For an entry with version
     * "v2.3", substring(1) gives "2.3", which is compared with the installed versionName. A
     * mismatch still lists the app. A JSONException stops the loop but keeps the matches found so
     * far.
     */
    private void filterInstalledApps(String jsonSource) {
        List list = new ArrayList<ApplicationInfo>();
        try {
            JSONArray arr = getVersionEntries(jsonSource);
            for (int j = 0; j < arr.length(); j++) {

                String packageName = arr.getJSONObject(j).getString("package_name");
                String expectedVersion = arr.getJSONObject(j).getString("version").substring(1);
                Iterator iterator = appList.iterator();
                while (iterator.hasNext()) {
                    ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();
                    String appPackageName = applicationInfo.packageName;
                    if (packageName.equals(appPackageName)) {
                        // getInstalledVersion can return null, which counts as a version
                        // mismatch here.
                        if (expectedVersion.equals(getInstalledVersion(appPackageName))) {
                            Log.d("App matched", appPackageName);
                        } else {
                            expectedVersions.put(appPackageName, expectedVersion);
                            Log.d("App matched(version failed)", appPackageName);
                        }
                        list.add(applicationInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is attached only here, after appList holds the filtered list, so getCount
        // and getView read only matched apps.
        appList = list;
        if (appList.isEmpty()) {
            emptyText.setText("No DLNA APP found on your phone");
        }
        listView.setAdapter(adapter);
    }

    /**
     * Reads the resource as UTF-8 in 1024-char chunks into a string; the stream is closed in
     * finally even if reading throws.
     */
    private String readRawJson() throws IOException {
        InputStream sourceJson = getResources().openRawResource(getRawResourceId());
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(sourceJson, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            sourceJson.close();
        }
        return writer.toString();
    }

    /**
     * With no "server" argument, srcVersion stays null and the latest array is used. Otherwise the
     * device's "srcvers" value is used as a key, and a key the document lacks throws
     * JSONException, which also falls back to the latest array.
     */
    private JSONArray getVersionEntries(String source) throws JSONException {
        JSONObject jsonDoc = new JSONObject(source);
        DeviceInfo deviceInfo = null;
        String srcVersion = null;
        String server = getArguments().getString("server");
        if(server != null){
            deviceInfo = DeviceManager.getInstance().getDeviceInfo();
            srcVersion = getSrcVersion(deviceInfo);
        }
        Log.d("SupportListDialogFragment", "srcVersion = " + srcVersion);
        JSONArray jsonArray;
        if (srcVersion == null) {
            jsonArray = getLatestVersionArray(jsonDoc);
        } else {
            try {
                jsonArray = jsonDoc.getJSONArray(srcVersion);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray = getLatestVersionArray(jsonDoc);
            }
        }

        return jsonArray;
    }

    /**
     * The device type comes from the "SupportListDialogFragment.devicetype" argument; a missing or
     * unmapped type keeps the default resource.
     */
    private Integer getRawResourceId() {
        String deviceType = getArguments().getString("SupportListDialogFragment.devicetype");
        Integer resourceId = R.raw.dlna_json;
        Map devices = deviceResources;
        if (devices.containsKey(deviceType)) {
            resourceId = (Integer) devices.get(deviceType);
        }
        return resourceId;
    }

    /**
     * Prefers a local instruction file whose path is stored under the package name in the
     * device-type preferences. Otherwise it starts a background image download and returns the
     * catalogue's "display_link" URL for now, which is null when the package has no entry or the
     * link is malformed.
     */
    private URL getInstructionUrl(String packageName) {
        URL url = null;
        if (hasInstructionFile(packageName)) {
            try {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getDeviceType(),
                        Context.MODE_PRIVATE);
                File instructionsFile = new File(sharedPreferences.getString(packageName, null));
                url = instructionsFile.toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            downloadInstructions(getActivity(), packageName);
        }
        if (url == null) {
            url = getDisplayLink(packageName);
        }
        return url;
    }

    /**
     * A catalogue saved in preferences takes priority over the raw resource. If reading the
     * resource fails, the empty saved value is returned and callers' JSON parsing catches the
     * resulting JSONException.
     */
    private String loadJsonSource() {
        String jsonSource = getSavedSource();
        if (jsonSource.isEmpty()) {
            try {
                jsonSource = readRawJson();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonSource;
    }

    /**
     * Re-reads and re-parses the whole catalogue on every call, then builds a URL from the entry's
     * "display_link" field.
     */
    private URL getDisplayLink(String packageName) {
        JSONObject packageEntry = findPackageEntry(packageName, loadJsonSource());
        URL url = null;
        if (packageEntry != null) {
            try {
                url = new URL(packageEntry.getString("display_link"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Leaves the matching entry in packageEntry when the loop breaks; each non-matching entry
     * resets it to null, so finishing the loop or hitting a parse error yields null.
     */
    private JSONObject findPackageEntry(String packageName, String jsonSource) {
        JSONObject packageEntry = null;
        int j;
        try {
            JSONArray arr = getVersionEntries(jsonSource);
            for (j = 0; j < arr.length(); j++) {
                packageEntry = arr.getJSONObject(j);
                if (packageName.equals(packageEntry.getString("package_name"))) {
                    break;
                } else {
                    packageEntry = null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            packageEntry = null;
        }
        return packageEntry;
    }

    /**
     * Sorts the keys as strings, not as numbers, and takes the last one, so keys "1.0" and "2.0"
     * give "2.0". An object with no keys makes list.get(-1) throw IndexOutOfBoundsException.
     */
    private String getLatestVersionKey(JSONObject jsonDoc) {
        Iterator iterator = jsonDoc.keys();
        List list = new ArrayList();
        while (iterator.hasNext()) {
            String item = (String) iterator.next();
            list.add(item);
        }
        Collections.sort(list);
        return (String) list.get(list.size() - 1);
    }

    private JSONArray getLatestVersionArray(JSONObject jsonDoc) throws JSONException {
        return jsonDoc.getJSONArray(getLatestVersionKey(jsonDoc));
    }

    /**
     * Returns the installed versionName, or null when the package is not installed.
     */
    private String getInstalledVersion(String packageName) {
        try {
            return getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the preferences file named by the device type, using that same name as the key, the
     * layout putPreference writes.
     */
    private String getSavedSource() {
        String source = "";
        SharedPreferences sp = getActivity().getSharedPreferences(getDeviceType(), Context.MODE_PRIVATE);
        if (sp.contains(getDeviceType())) {
            source = sp.getString(getDeviceType(), "");
        }
        return source;
    }

    private String getDeviceType() {
        return getArguments().getString("SupportListDialogFragment.devicetype", DeviceTypes.DEFAULT);
    }

    /**
     * With no device info this returns an empty string, not null, so getVersionEntries takes the
     * keyed-lookup branch and depends on its JSONException fallback.
     */
    private String getSrcVersion(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return "";
        }
        return deviceInfo.getParameter("srcvers");
    }

    /**
     * True only when a path is stored under the package name and a file still exists at that path.
     */
    private boolean hasInstructionFile(String packageName) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getDeviceType(),
                Context.MODE_PRIVATE);
        return sharedPreferences.contains(packageName) && new File(sharedPreferences.getString(packageName, null)).exists();
    }

    private class DlnaAppAdapter extends BaseAdapter {

        private LayoutInflater inflater ;

        private DlnaAppAdapter() {
            super();
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return appList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DlnaAppViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dlna_support_list_item, null);
                holder = new DlnaAppViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.name = (TextView) convertView.findViewById(R.id.app_name);
                holder.version = (TextView) convertView.findViewById(R.id.app_version);
                convertView.setTag(holder);
            } else {
                holder = (DlnaAppViewHolder) convertView.getTag();
            }
            ApplicationInfo applicationInfo = (ApplicationInfo) appList.get(position);
            // Reads the version live from the PackageManager on each bind, so the row shows the
            // installed version, not the catalogue one.
            String version = "v" + getInstalledVersion(applicationInfo.packageName);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            holder.name.setText(label);
            holder.version.setText(version);
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
            return convertView;
        }

        private class DlnaAppViewHolder {
            TextView name;
            TextView version;
            ImageView icon;
        }
    }

    @Override
    public void showProgress(ProgressListener caller) {
        if (this.callback != null) {
            this.callback.showProgress(caller);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ProgressListener) {
            this.callback = (ProgressListener) activity;
        }
    }

    /**
     * setupViews must run before loadApps, because filtering sets the empty text and attaches the
     * adapter to the list view that setupViews creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View listLayout = inflater.inflate(R.layout.dlna_support_list_dialogfragment, null);
        setupViews(listLayout);
        loadApps();
        getDialog().getWindow().setBackgroundDrawableResource(R.color.translucent_black);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle("Supported DLNA");
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogIntr, int keyCode, KeyEvent event) {
                // The confirm dialog opens on non-UP events, so a back press opens it once on key
                // down. Returning true marks every key event as handled by this dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()!=KeyEvent.ACTION_UP) {
                    // show confirm dialog
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_title_dlna)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    getDialog().dismiss();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            }).create();
                    alertDialog.show();
                    // getButton returns the buttons only after show(), so the text sizes are set
                    // afterwards.
                    TextView messageText = (TextView) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView buttonCancel = (TextView) alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    messageText.setTextSize(20);
                    buttonCancel.setTextSize(20);
                }
                return true;
            }
        });
        return listLayout;
    }

    @Override
    public void onDestroy() {
        // Notifies the dismiss listener before super.onDestroy, on any destruction and not just a
        // dismissal through the confirm dialog.
        if(dismissListener != null)
            dismissListener.onDismissed();
        super.onDestroy();
    }

    @Override
    public void hideProgress(ProgressListener caller) {
        if (this.callback != null) {
            this.callback.hideProgress(caller);
        }
    }

}
