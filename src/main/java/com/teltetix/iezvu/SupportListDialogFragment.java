/*
 * Shows a dialog listing the installed, enabled apps whose package names appear in a JSON list of
 * supported DLNA apps. onCreateView sets up the list views, then refreshAppList reads the
 * installed apps from the PackageManager and keeps only those found in the JSON array chosen for
 * the host activity's source version. The JSON comes from a copy stored in SharedPreferences when
 * there is one, otherwise from a raw resource. Apps whose installed version differs from the
 * listed one are kept but recorded in mismatchedVersions. Other helpers look up an app's
 * display_link and start or reuse downloads tracked through the same preferences file.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.download.FileDownloadTask;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportListDialogFragment extends DialogFragment {
    Activity activity;
    /**
     * Starts as the full result of getInstalledApplications and is then replaced by
     * filterInstalledApps with only the matching apps.
     */
    List installedApps = null;
    private ListView listView;
    private TextView emptyView;
    private AppListAdapter adapter;
    private String title;
    PackageManager packageManager;

    /**
     * Serves both as the preferences file name and as the key under which a JSON copy is stored in
     * that file; other keys in the same file are package names that isCached reads as file paths.
     */
    public static final String prefsName = SupportListDialogFragment.class.toString();
    /**
     * Maps a package name to the supported version string for apps that matched by name but not by
     * version.
     */
    private HashMap mismatchedVersions = new HashMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        View contentView = inflater.inflate(R.layout.dlna_applist_dialogfragment, null);
        title = "Supported DLNA";
        initViews(contentView);
        // Must run after initViews, since filterInstalledApps writes to emptyView and sets the
        // adapter on listView.
        refreshAppList();
        getDialog().setTitle(title);
        return contentView;
    }

    private void refreshAppList() {
        loadInstalledApplications();
        filterInstalledApps(loadDlnaJson());
    }

    private void initViews(View contentView) {
        adapter = new AppListAdapter(this);
        emptyView = (TextView) contentView.findViewById(R.id.empty_view);
        listView = (ListView) contentView.findViewById(R.id.app_listview);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AppItemClickListener(this));
    }


    private void startDownloadTask(String packageName, URL url) {
        new DownloadTask(this, url, packageName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL[]{url});
    }

    private String loadDlnaJson() {
        String jsonString = getCachedJson();
        // An empty string means there is no stored copy, so the bundled raw JSON is read. If that
        // read fails, the empty string is returned, parsing it throws JSONException, and
        // filterInstalledApps ends with an empty list.
        if (jsonString.isEmpty()) {
            try {
                jsonString = readRawDlnaJson();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    private URL getDlnaFileUrl(String packageName) {
        // A cached app yields a file URL to its stored local path; otherwise a download is started
        // and the remote display_link is returned. A malformed path also falls through to the
        // display_link.
        if (isCached(packageName)) {
            try {
                return new File(getActivity().getSharedPreferences(prefsName, 0).getString(packageName, null)).toURI().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            downloadDlnaApp(getActivity(), packageName);
        }
        return getDisplayLink(packageName);
    }

    private void downloadDlnaApp(Context context, String packageName) {
        URL url = getDisplayLink(packageName);
        // Skips when the app has no display_link or a download of that URL is already running, so
        // repeated calls do not start a second download.
        if (url != null && !FileDownloadTask.isDownloading(url)) {
            new FileDownloadTask(context, "com.teltetix.mitenor.dlna", prefsName, packageName, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    private JSONArray getLatestVersionArray(JSONObject supported_versions) throws JSONException {
        return supported_versions.getJSONArray(getLatestVersionKey(supported_versions));
    }

    // Keys are sorted as strings; the last one is taken as the newest version.
    private String getLatestVersionKey(JSONObject supported_versions) {
        Iterator<String> versions_key_iter = supported_versions.keys();
        List<String> versions_key = new ArrayList();
        while (versions_key_iter.hasNext()) {
            versions_key.add((String) versions_key_iter.next());
        }
        Collections.sort(versions_key);
        return (String) versions_key.get(versions_key.size() - 1);
    }

    /**
     * Linear search of the array chosen by selectVersionArray; returns the first entry with this
     * package name, or null when none matches or the JSON cannot be parsed.
     */
    private JSONObject findAppEntry(String packageName, String json) {
        try {
            JSONArray entry_array = selectVersionArray(json);
            for (int i = 0; i < entry_array.length(); i++) {
                JSONObject entry = entry_array.getJSONObject(i);
                if (packageName.equals(entry.getString("package_name"))) {
                    return entry;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private URL getDisplayLink(String packageName) {
        JSONObject entry = findAppEntry(packageName, loadDlnaJson());
        if (entry != null) {
            try {
                return new URL(entry.getString("display_link"));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    private String getCachedJson() {
        SharedPreferences prefs = activity.getSharedPreferences(prefsName, 0);
        // The contains check means a missing key and a stored empty value both give an empty
        // string, which loadDlnaJson treats as no cached copy.
        return prefs.contains(prefsName) ? prefs.getString(prefsName, "") : "";
    }

    private boolean isCached(String packageName) {
        SharedPreferences prefs = getActivity().getSharedPreferences(prefsName, 0);
        // Both the preferences entry and the file it names must exist, so a file deleted from
        // storage counts as not cached.
        return prefs.contains(packageName) && new File(prefs.getString(packageName, null)).exists();
    }

    private String readRawDlnaJson() throws IOException {
        Resources res = getResources();
        InputStream in = res.openRawResource(R.raw.dlna_json);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            // Decodes the raw resource as UTF-8 in chunks of up to 1024 characters; the finally
            // block closes the stream even if reading throws.
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while (true) {
                int n = reader.read(buffer);
                if (n == -1) {
                    break;
                }
                writer.write(buffer, 0, n);
            }
            return writer.toString();
        } finally {
            in.close();
        }
    }

    private void filterInstalledApps(String dlnaJson) {
        List updatedApps = new ArrayList();
        try {
            JSONArray supported_versions_array = selectVersionArray(dlnaJson);
            for (int i = 0; i < supported_versions_array.length(); i++) {
                String supportedPackageName = supported_versions_array.getJSONObject(i).getString("package_name");
                // The first character of the listed version is dropped before comparing, so a
                // listed "v2.1" matches an installed versionName of "2.1".
                String supported_version = supported_versions_array.getJSONObject(i).getString("version").substring(1);
                for (ApplicationInfo info : (List<ApplicationInfo>) this.installedApps) {
                    String installedPackageName = info.packageName;
                    // Disabled apps are left out. An app is added once for each JSON entry naming
                    // it, so a package listed twice shows twice, and a version mismatch still adds
                    // it.
                    if (supportedPackageName.equals(installedPackageName) && info.enabled) {
                        if (getInstalledVersionName(installedPackageName).equals(supported_version)) {
                            Log.d("App matched", installedPackageName);
                        } else {
                            this.mismatchedVersions.put(installedPackageName, supported_version);
                            Log.d("App matched(version failed)", installedPackageName);
                        }
                        updatedApps.add(info);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSON error partway through, the apps matched before the error are kept and the
        // remaining entries are not checked.
        this.installedApps = updatedApps;
        if (this.installedApps.isEmpty()) {
            this.emptyView.setText("No DLNA APP found on your phone");
        }
        this.listView.setAdapter(this.adapter);
    }

    private JSONArray selectVersionArray(String dlnaJson) throws JSONException {
        JSONObject supported_versions = new JSONObject(dlnaJson);
        // The host activity must be an IEzVuMainActivity. Its source version names a key of the
        // top-level JSON object; a null version or a key that is not present falls back to the
        // array under the last key in sorted order.
        String sourceVersion = ((IEzVuMainActivity) getActivity()).getSourceVersion();
        JSONArray supported_versions_array;
        Log.d("SupportListDialog", "srcVersion = " + sourceVersion);
        if (sourceVersion == null) {
            supported_versions_array = getLatestVersionArray(supported_versions);
        } else {
            try {
                supported_versions_array = supported_versions.getJSONArray(sourceVersion);
            } catch (JSONException e) {
                e.printStackTrace();
                supported_versions_array = getLatestVersionArray(supported_versions);
            }
        }
        return supported_versions_array;
    }

    private void loadInstalledApplications() {
        this.packageManager = this.activity.getPackageManager();
        // Also sets packageManager, which launchApp uses, so launchApp depends on this having run
        // during onCreateView.
        this.installedApps = this.packageManager.getInstalledApplications(0);
    }

    /**
     * Returns null when no package with this name is installed, after logging the exception.
     */
    final String getInstalledVersionName(String package_name) {
        String version = null;
        try {
            version = this.activity.getPackageManager().getPackageInfo(package_name, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    final void launchApp(String package_name) {
        startActivity(this.packageManager.getLaunchIntentForPackage(package_name));
    }
}
