/*
 * An AsyncTask that shows progress, then asks the portal for a tab's page address in the
 * background. It keeps the final address reached after any redirects. Back on the main thread it
 * hides the progress and opens the tab screen for the connected projector. If the request fails
 * with an IOException, the address as given is used instead.
 */
package com.teltetix.iezvu;

import android.os.AsyncTask;

import com.teltetix.falcon.Falcon;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util.LogUtil;

/**
 * Finds where the portal's page for a tab leads (its redirects followed), then opens the tab
 * screen on it for the connected device; the page as given where the portal can't be reached.
 */
class FetchPageTask extends AsyncTask<Void, Void, String> {
    /**
     * This limit applies separately to connecting and to reading, so one attempt can take about 20
     * seconds at most.
     */
    private static final int TIMEOUT_MS = 10000;

    final IEzVuMainActivity activity;
    final String tabName;
    final String url;

    FetchPageTask(IEzVuMainActivity activity, String tabName, String url) {
        this.activity = activity;
        this.tabName = tabName;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress();
    }

    @Override
    protected String doInBackground(Void... nothing) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The response code itself is ignored. Asking for it sends the request, and
            // HttpURLConnection follows redirects while doing so; getURL then gives the address it
            // ended at.
            connection.getResponseCode();
            String page = connection.getURL().toString();
            connection.disconnect();
            return page;
        } catch (IOException e) {
            LogUtil.logWarning("FetchPageTask", url + ": " + e);
            // On a failure the original address is returned, so the tab screen still opens, on the
            // page as given.
            return url;
        }
    }

    @Override
    protected void onPostExecute(String page) {
        // The progress is hidden on every result, before the checks below.
        activity.hideProgress();
        // The projector is looked up only after the request finishes, since the device may have
        // disconnected meanwhile. With no projector, or with the activity finishing, nothing
        // opens.
        Falcon.ProjectorInfo projector = activity.findConnectedProjector();
        if (projector != null && !activity.isFinishing()) {
            IEzVuMainActivity.launchWithUrl(activity, tabName, page, projector);
        }
    }
}
