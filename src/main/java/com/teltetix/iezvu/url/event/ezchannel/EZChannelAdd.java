/*
 * Adds a video link to a remote channel by sending an HTTP GET to the channel service's create
 * endpoint on a background thread. For links that look like YouTube pages, the page is fetched
 * first, and its og:image and duration meta tags are stored in fields that are then added to the
 * query. The JSON reply is mapped to an AddResult and handed to the listener. A caller sets the
 * listener, then calls add with a token and a Bundle holding the ezchanneladd keys.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.content.Context;
import android.os.Bundle;

import account.MiteNorUrls;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EZChannelAdd {
    public enum AddResult {
        SUCCESS,
        NO_TOKEN,
        NO_URL,
        URL_NOT_FOUND,
        UNKNOWN
    }

    public interface AddResultListener {
        void onAddResult(final AddResult result);
    };

    private final Context context;
    /**
     * Both are written by loadVideoMetadata and read by buildAddUrl; an empty string means nothing
     * was found. They keep their values across add calls on the same instance.
     */
    private String imageUrl = "";
    private String duration = "";
    private AddResultListener resultListener;

    public EZChannelAdd(Context context) {
        this.context = context;
    }

    /**
     * The metadata fetch must finish before buildAddUrl runs, since it fills imageUrl and
     * duration. Any exception leaves the result as UNKNOWN, and the listener is called on this
     * worker thread, not the UI thread.
     */
    private void startAddRequest(final String token, final Bundle bundle) {
        new java.lang.Thread() {
            @Override
            public void run() {
                AddResult addResult = AddResult.UNKNOWN;
                loadVideoMetadata(bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url"));
                HttpClient addClient = new DefaultHttpClient();
                try {
                    HttpGet addRequest = new HttpGet(buildAddUrl(token, bundle));
                    HttpResponse response = addClient.execute(addRequest);
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent()));
                    StringBuilder addResponse = new StringBuilder();
                    String line = "";
                    while ((line = rd.readLine()) != null) {
                        addResponse.append(line);
                    }
                    addResult = parseAddResponse(addResponse.toString());
                } catch (ClientProtocolException e) {
                } catch (Exception e) {
                }
                if(resultListener != null) {
                    resultListener.onAddResult(addResult);
                }
            }
        }.start();
    }

    /**
     * The query always has token, url, name, source_type and source_from; image and duration are
     * added only when non-empty. An image from the page metadata and one from the bundle can both
     * be present, and both are then sent as separate "image" parameters.
     */
    private String buildAddUrl(String token, Bundle bundle) {
        List<NameValuePair> params = new ArrayList<>(1);
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("url", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.url")));
        params.add(new BasicNameValuePair("name", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name")));
        if (!imageUrl.isEmpty()) {
            params.add(new BasicNameValuePair("image", imageUrl));
        }
        if (!duration.isEmpty()) {
            params.add(new BasicNameValuePair("duration", duration));
        }
        params.add(new BasicNameValuePair("source_type", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.type")));
        params.add(new BasicNameValuePair("source_from", bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.from")));
        String image = bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.image");
        if (image != null && !image.isEmpty()) {
            params.add(new BasicNameValuePair("image", image));
        }
        String query = URLEncodedUtils.format(params, "utf-8");

        return MiteNorUrls.getChannelUrl(context) + "/ez/channel/movie/create?" + query;
    }

    /**
     * Takes an ISO 8601 style duration and returns hh:mm:ss. For "PT75M3S", stripping PT and S
     * leaves "75M3", so minutes is 75 and seconds is 3; then hours takes 75 % 60 = 15, minutes
     * becomes 60 and hoursTime becomes 1, giving "01:15:03".
     */
    private String parseDuration(String src) {
        if (src.isEmpty()) {
            return "";
        }
        String dur = src;
        dur = dur.replace("PT", "")
                .replace("S", "");
        int minIndex = dur.indexOf("M");
        int minutes = 0;
        int seconds = 0;
        if (minIndex != 0) {
            String minutesStr = dur.substring(0, minIndex);
            String secondsStr = dur.substring(minIndex + 1);
            minutes = Integer.parseInt(minutesStr);
            seconds = Integer.parseInt(secondsStr);
        } else {
            dur = dur.replace("M", "");
            seconds = Integer.parseInt(dur);
        }
        // Despite its name, hours holds the leftover minutes, so it fills the middle field of the
        // result.
        int hours = minutes % 60;
        minutes -= hours;
        int hoursTime = minutes / 60;

        return String.format("%02d", hoursTime) + ":"
                + String.format("%02d", hours) + ":"
                + String.format("%02d", seconds);
    }

    /**
     * If the reply is not valid JSON, status stays false and error stays 0, so the result is
     * UNKNOWN. If status is true but "error" is missing, getInt throws after status was set, and
     * the result is still SUCCESS.
     */
    private AddResult parseAddResponse(final String jsonResponse) {
        Boolean status = false;
        int error = 0;
        try {
            JSONObject json = new JSONObject(jsonResponse);
            status = json.getBoolean("status");
            error = json.getInt("error");
        } catch (Exception ex) {

        }
        if (status) {
            return AddResult.SUCCESS;
        } else {
            switch(error) {
                case -2:
                    return AddResult.NO_URL;
                case -1:
                    return AddResult.NO_TOKEN;
                case 1:
                    return AddResult.URL_NOT_FOUND;
                case 0:
                    return AddResult.UNKNOWN;
                default:
                    return AddResult.UNKNOWN;

            }
        }
    }

    /**
     * Returns at once for null or non-YouTube links, which leaves imageUrl and duration unchanged.
     * A failed fetch leaves receivedData empty, so the parse finds no meta tags.
     */
    private void loadVideoMetadata(String url) {
        if (url == null
                || (!url.contains(".youtube.com/watch?v")
                && !url.contains(".youtube.com/#/watch?")
                && !url.contains("//youtu.be/"))) {
            return;
        }

        HttpClient httpClient = new DefaultHttpClient();
        String receivedData = "";
        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            receivedData = sb.toString();
        } catch (ClientProtocolException e) {
        } catch (Exception e) {
        }

        try {
            Document doc = Jsoup.parse(receivedData);

            Elements metas = doc.select("meta");
            for (Element data : metas) {
                String att_property = data.attr("property");
                // The content attribute of a matching tag overwrites the field; if a tag appears
                // more than once, the last one wins.
                if (att_property.compareTo("og:image") == 0) {
                    imageUrl = data.attr("content");
                } else if (att_property.compareTo("duration") == 0) {
                    duration = parseDuration(data.attr("content"));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns at once; the outcome arrives only through the result listener, which should be set
     * before this call.
     */
    public void add(String token, Bundle bundle) {
        startAddRequest(token, bundle);
    }

    public void setResultListener(AddResultListener listener) {
        this.resultListener = listener;
    }
}
