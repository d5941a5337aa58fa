/*
 * Collects the image URLs named in a theme JSON string, downloads them in parallel into the app
 * cache directory, then calls a listener. downloadTheme parses the JSON into a URL list, submits
 * one DownloadTask per URL to the shared executor, then shuts the executor down and blocks until
 * the tasks finish. Each DownloadTask mirrors its URL path under the cache directory. clearCache
 * deletes the cache's apptheme folder recursively.
 */
package com.teltetix.ezdisplay.theme;

import android.content.Context;
import android.util.Log;

import files.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.FeatureFlags;

public class ThemeManager {
    public interface OnCompleteListener2 {
        void onComplete();
    }

    /**
     * Five worker threads, so at most five downloads run at once; downloadTheme shuts this
     * executor down at the end of its call.
     */
    ExecutorService executor =
            Executors.newFixedThreadPool(5);

    private final Context context;

    public ThemeManager(Context context){
        this.context = context;
    }

    /**
     * If apptheme is absent or is a plain file, nothing is deleted.
     */
    public static void clearCache(Context theContext){
        File f = new File(theContext.getCacheDir(), "apptheme");
        if(f.isDirectory()){
            FileUtils.deleteRecursively(f);
        }
    }

    public void downloadTheme(String theme_json, String server_url, OnCompleteListener2 mListener){
        ArrayList<String> url_path = new ArrayList<>();
        long start = System.currentTimeMillis();
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(theme_json);

            JSONObject main_bg = jObject.getJSONObject("main_background");
            JSONObject image_obj = main_bg.getJSONObject("image");
            String main_background_landscape = image_obj.getString("landscape");
            String main_background_portrait = image_obj.getString("portrait");
            url_path.add(server_url + main_background_landscape);
            url_path.add(server_url + main_background_portrait);

            JSONObject left_bg = jObject.getJSONObject("left_background");
            JSONObject image_obj_left = left_bg.getJSONObject("image");
            String left_background_default = image_obj_left.getString("default");
            url_path.add(server_url + left_background_default);

            String discovery_data;
            // Picks which sub-object of discovery_icon is read; every value in it is taken as an
            // icon path.
            if(FeatureFlags.isPro())
            {
                discovery_data = "ezcastpro";
            }else{
                discovery_data = "mitenor";
            }

            JSONObject discovery_icon = jObject.getJSONObject("discovery_icon").getJSONObject(discovery_data);
            Iterator<String> keys = discovery_icon.keys();

            while (keys.hasNext()){
                String key = (String)keys.next();
                String icon = discovery_icon.getString(key);
                url_path.add(server_url + icon);
            }

            // Each entry of app_functions must be an object with an image string; one missing key
            // throws and ends the parsing.
            JSONObject function_icon = jObject.getJSONObject("app_functions");
            Iterator<String> keys2 = function_icon.keys();

            while (keys2.hasNext()){
                String key2 = (String)keys2.next();
                JSONObject function_icon_obj = function_icon.getJSONObject(key2);
                String function_icon_url = server_url + (String)function_icon_obj.getString("image");
                url_path.add(function_icon_url);
            }


        } catch (JSONException e) {
            // A missing key or bad JSON stops parsing at that point, but the URLs already
            // collected are still downloaded below.
            e.printStackTrace();
        }

        for(String url:url_path){
            this.executor.submit(new DownloadTask(url));
        }
        // shutdown lets queued tasks finish but accepts no new ones; awaitTermination with
        // Long.MAX_VALUE nanoseconds waits in effect without a limit.
        executor.shutdown();
        try {
            this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // If interrupted, waiting stops early and the listener below is still called while
            // downloads may be running.
            Log.e("ThemeManager", "InterruptedException", e);
        }
        mListener.onComplete();
        long end = System.currentTimeMillis();
        Log.d("ThemeManager","Total download eclapase time = "+ (end - start));
    }

    /**
     * Downloads one URL into the cache; failures are printed and end only this task, without
     * reaching the listener.
     */
    class DownloadTask implements Runnable {
        private final String url;

        DownloadTask(String url) {
            this.url = url;
        }

        public void run() {
            try {
                long start = System.currentTimeMillis();
                URL f = new URL(url);
                String url_path = f.getPath();
                // Splits the URL path at its last slash: for "/theme/icons/a.png" the directory
                // part is "/theme/icons/" and the file name is "a.png".
                String url_path_no_file_name = url_path.substring(0, url_path.lastIndexOf("/") + 1);
                String file_name = url_path.substring(url_path.lastIndexOf("/") + 1, url_path.length());

                File cacheDir = context.getCacheDir();
                // The cache path plus the path's leading slash gives a subfolder, e.g.
                // <cache>/theme/icons/.
                File dir = new File(cacheDir + url_path_no_file_name);
                File target = new File(dir + "/" + file_name);
                String cachePath = cacheDir.getCanonicalPath();
                // Comparing canonical paths rejects any target that resolves outside the cache
                // directory, such as one reached through ".." segments, before any network access.
                if (!target.getCanonicalPath().startsWith(cachePath + File.separator)) {
                    throw new IOException("Path outside cache directory: " + url_path);
                }
                InputStream input = f.openStream();
                try {
                if(!dir.exists()){
                    // If the folder cannot be created, the FileOutputStream below throws an
                    // IOException, which the catch prints.
                    dir.mkdirs();
                }
                OutputStream output = new FileOutputStream(target);
                try {
                    // A 2 MiB buffer per task, so five concurrent tasks hold up to 10 MiB.
                    byte[] buffer = new byte[2*1024*1024];
                    int bytesRead = 0;
                    // read returns -1 only at end of stream; any other count, zero included, is
                    // written as is.
                    while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                        output.write(buffer, 0, bytesRead);
                    }
                } finally {
                    output.close();
                }
                } finally {
                    input.close();
                }
                long end = System.currentTimeMillis();
                Log.d("ThemeManager",url +" download eclapase time = "+ (end - start));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }



}
