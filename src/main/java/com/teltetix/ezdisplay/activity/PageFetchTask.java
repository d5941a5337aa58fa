/*
 * Probes a URL off the UI thread with a GET connection. Unless the server reports an HTML
 * Content-Type, it hands the URL to the UI thread for playback through PageShowRunnable. Failures
 * are only logged.
 */
package com.teltetix.ezdisplay.activity;

import app.util.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class PageFetchTask implements Runnable {
    final WebClient client;
    final String url;

    PageFetchTask(WebClient client, String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            URL url2 = new URL(url);
            conn = (HttpURLConnection) url2.openConnection();
            conn.setRequestMethod("GET");

            // Only non-HTML content is handed to the media player.
            String contentType = conn.getHeaderField("Content-Type");
            // A missing Content-Type header counts as non-HTML, so the URL is still played.
            if (contentType != null && contentType.contains("text/html")) {
                return;
            }

            // PageShowRunnable reads the URL back from this task, so the task is passed rather
            // than the string.
            client.fragment.getActivity().runOnUiThread(new PageShowRunnable(PageFetchTask.this));

        } catch (MalformedURLException e) {
            LogUtil.logError("WebviewerFragment", "" + e);
        } catch (IOException e) {
            LogUtil.logError("WebviewerFragment", "" + e);
        } catch (Exception e){
            LogUtil.logError("WebviewerFragment", "" + e);
        } finally {
            // conn stays null when parsing or opening fails, so only an opened connection is
            // disconnected.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
