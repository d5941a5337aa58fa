/*
 * Base for local server callbacks that fetch remote responses and keep them in a static map keyed
 * only by URL, so every subclass instance shares the same entries. On a miss, requestRemote hands
 * the method, URL, body, content type and properties to HttpClient2. The result is stored with a
 * lifetime parsed from a seconds string. One shared scheduler sweeps the map every 5 seconds and
 * drops expired entries. Construction installs the platform HTTP response cache and schedules a
 * sweep; flushAndClose flushes that cache and shuts the scheduler down.
 */
package app.httpcallback;

import android.net.http.HttpResponseCache;
import android.util.Log;

import app.network.HttpClient2;
import app.network.HttpResponse2;

import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class CachedHttpCallback implements HttpServerRequestCallback {

    /**
     * A single static client performs the remote calls for every callback instance.
     */
    final private static HttpClient2 executor = new HttpClient2();

    // cache shared by all callbacks, keyed by url
    private static Map cache = new ConcurrentHashMap<String, CacheEntry>();

    // default every 5 seconds check all elements in cache to delete them on expire
    private static ScheduledExecutorService scheduler;

    public CachedHttpCallback(File cacheDir) {
        installCache(cacheDir);
        startExpiryTimer();
    }

    private void startExpiryTimer() {
        // The pool is created lazily and reused. Each call schedules one more sweep task on it, so
        // every constructed callback adds a sweep. After stopExpiryTimer nulls the field, the next
        // call builds a fresh pool.
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        // start timer for checking every 5 second all entries in cache
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // ConcurrentHashMap iterators are weakly consistent, so removing through the
                // iterator while request threads are adding entries does not throw
                // ConcurrentModificationException.
                Iterator<String> iter = cache.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    CacheEntry entry = (CacheEntry)cache.get(key);
                    if (entry.isExpired()) {
                        iter.remove();
                        Log.d("HttpCachedCallback ", "obj is expired for key: " + key);
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS); // delay, period, unit

    }

    private void stopExpiryTimer() {
        if (scheduler != null) {
            // shutdown stops all scheduled sweeps. Clearing the field lets restartExpiryTimer
            // create a new pool instead of scheduling on a terminated one, which would be
            // rejected.
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * A cached response body, with its creation time in milliseconds, its lifetime in seconds and
     * optional headers; isExpired combines the time and lifetime.
     */
    protected class CacheEntry {
        private String data;            // actual http response data
        private long timestamp;         // creation time in milliseconds
        private int expirySeconds;      // expired time after response was created
        private final int defaultTtl= 30;
        private Map headers;            // response headers

        public CacheEntry(String data, long timestamp, int expired) {
            this.data = data;
            this.timestamp = timestamp;
            // Any negative lifetime falls back to 30 seconds, so "-1" from the query keeps an
            // entry for 30 seconds.
            this.expirySeconds = expired < 0 ? defaultTtl : expired;
        }

        public String getData() {
            return data;
        }

        public boolean isExpired() {
            // The entry expires once the current time passes creation plus lifetime. For example,
            // created at 1000 ms with 30 seconds, it is expired from 31001 ms onward.
            long storeDate = timestamp + expirySeconds * 1000;

            Date currentDate = new Date();
            long currentDateLong = currentDate.getTime();

            long diff = currentDateLong - storeDate;
            if (diff > 0) {
                return true;
            }

            return false;
        }

        public CacheEntry(String data, long timestamp, int expired, Map headers) {
            this.data = data;
            this.timestamp = timestamp;
            this.expirySeconds = expired < 0 ? defaultTtl : expired;
            this.headers = headers;
        }

    }

    /**
     * The response is stored only when the response, URL and seconds string are all present and
     * the string parses to a non-zero integer. For example, "abc" is logged and dropped, "0" is
     * not cached, "-5" is kept for the 30-second default and "60" for 60 seconds. A later put for
     * the same URL replaces the earlier entry.
     */
    protected void cacheResponse(String url, String response, String expiredTimeStr) {
        if (response == null)
            return;

        if (url == null || expiredTimeStr == null)
            return;

        int expired = 0;
        try {
            expired = expiredTimeStr != null ? new Integer(expiredTimeStr).intValue() : 0;
        }
        catch (NumberFormatException nfe) {
            Log.e("HttpCachedCallback ", "Cannot convert expired time to number. Expired: " + expiredTimeStr);
            return;
        }

        // if expired date is 0 then result not be cached
        if (expired == 0)
            return;

        Date date = new Date();
        CacheEntry entry = new CacheEntry(response, date.getTime(), expired);

        cache.put(url, entry);
    }

    /**
     * Same storage rules as cacheResponse, but the entry also keeps the remote response headers.
     */
    protected void cacheResponseWithHeaders(String url, String response, String expiredTimeStr, Map headers) {
        if (response == null)
            return;

        if (url == null || expiredTimeStr == null)
            return;

        int expired = 0;
        try {
            expired = expiredTimeStr != null ? new Integer(expiredTimeStr).intValue() : 0;
        }
        catch (NumberFormatException nfe) {
            Log.e("HttpCachedCallback ", "Cannot convert expired time to number. Expired: " + expiredTimeStr);
            return;
        }

        // if expired date is 0 then result not be cached
        if (expired == 0)
            return;

        Date date = new Date();
        CacheEntry entry = new CacheEntry(response, date.getTime(), expired, headers);

        cache.put(url, entry);
    }


    /**
     * On a hit, the stored entry is returned with no network call. On a miss, the remote data is
     * stored under cacheResponseWithHeaders' rules, and a new entry is returned either way, so the
     * caller gets data even when nothing was cached. The result is null when the URL is null or
     * the remote call returned no data.
     */
    protected CacheEntry getCachedEntry(String method, String url, String body, String contentType, String expiredTime, String properties) {

        if (url != null) {
            CacheEntry entry = (CacheEntry)cache.get(url);
            if (entry == null) {
                HttpResponse2 response2 = requestRemote(method, url, body, contentType, properties);
                if (response2 != null && response2.getData() != null) {
                    Map responseHeaders = response2.getHeaders();
                    cacheResponseWithHeaders(url, response2.getData(), expiredTime, responseHeaders);
                    // This entry has timestamp 0 and lifetime 0 and is never put into the map. It
                    // only carries the data back to the caller, so the sweeper never sees it.
                    entry = new CacheEntry(response2.getData(), 0, 0, responseHeaders);
                }
            }

            return entry;
        }

        return null;
    }

    /**
     * Works like getCachedEntry but returns the text. The key ignores method and body, so a second
     * request to the same URL with a different body gets the cached text while it lives.
     */
    protected String getCachedResponse(String method, String url, String body, String contentType, String expiredTime, String properties) {

        if (url != null) {
            CacheEntry entry = (CacheEntry)cache.get(url);
            if (entry != null) {
                return entry.getData();
            }

            HttpResponse2 response2 = requestRemote(method, url, body, contentType, properties);
            if (response2 != null && response2.getData() != null) {
                String response = response2.getData();
                cacheResponse(url, response, expiredTime);
                return response;
            }

        }

        return null;
    }

    protected HttpResponse2 requestRemote(String method, String url, String body, String contentType, String properties) {
        // Null values are placed in the map as-is; HashMap accepts them.
        Map params = new HashMap<String, String>();

        params.put("url", url);
        params.put("method", method);
        params.put("body", body);
        params.put("contentType", contentType);
        params.put("properties", properties);

        return executor.request(params);
    }

    // installing cache for HTTP
    protected void installCache(File cacheDir) {
        try {
            // The cache lives in an "http" subdirectory capped at 10 MiB. It is reached by
            // reflection, so a missing class or method ends up in the catch and is only logged;
            // construction does not fail.
            File httpCacheDir = new File(cacheDir, "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, 1024L * 1024 * 10); // 10 MiB
        } catch (Exception httpResponseCacheNotAvailable) {
            Log.e("HttpCachedCallback ", "HTTP response cache installation failed:" + httpResponseCacheNotAvailable);

        }
    }

    // public method for triggerring timer
    public void restartExpiryTimer() {
        startExpiryTimer();
    }

    // flushes the installed HTTP response cache and stops the expiry timer
    public void flushAndClose() {
        // getInstalled returns null when no cache was installed, for example after installCache
        // failed, so the flush is skipped.
        HttpResponseCache httpCache = HttpResponseCache.getInstalled();
        if (httpCache != null) {
          httpCache.flush();
        }

        // close all timers and thread pool
        stopExpiryTimer();
    }


}
