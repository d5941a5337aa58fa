/*
 * Adds a video bundle to the user's EZ channel and records played items in the channel history
 * over HTTP. addItem is the entry point. With a stored token it runs an EZChannelAdd request.
 * Without one, or when that request reports NO_TOKEN, it shows EZChannelLoginAddDialog with the
 * same bundle. Outcomes from both paths end in the one ChannelListener set by setListener, which
 * may be null. addToHistory is static and does not depend on any instance; it fires an
 * asynchronous POST and only logs the server's reply.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import account.MiteNorUrls;

import analytics.GaTracker;

import app.util2.AppUtils;
import app.util2.JsonEncoder;

import com.teltetix.media.item.VideoMediaItem;

import app.network.HttpCallback;
import app.network.HttpClient2;
import app.network.HttpResponse2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EZChannelHelper {
    /**
     * Supplies the context for token lookup, EZChannelAdd, toasts, UI-thread posting and the
     * fragment manager that shows the login dialog.
     */
    private Activity activity;
    /**
     * Optional; every callback checks it for null, so results are simply dropped when no listener
     * is set.
     */
    private ChannelListener listener;

    public EZChannelHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Nothing is sent when the stored token is empty. Otherwise the call returns at once, and no
     * result is ever reported back to the caller, only logged.
     */
    public static void addToHistory(final Context context, VideoMediaItem item) {
        String token = EZChannelLogin.getToken(context);
        if (!token.isEmpty()) {
            Map<String, Object> options = new HashMap<>();
            options.put("method", "POST");
            options.put("url", MiteNorUrls.getHistoriesUrl(context));
            options.put("contentType", "application/x-www-form-urlencoded");

            // Form fields for the history record. page is only added when present, while src,
            // title and picture are put even when they are null.
            Map<String, String> body = new HashMap<>();
            body.put("token", token);

            String mediaUrl = item.getPage();
            if (mediaUrl != null)
                body.put("page", mediaUrl);

            body.put("src", item.getSrc());
            // Items with a direct source are recorded as streams, and those without one as html
            // pages.
            body.put("source_type", (item.getSrc() != null ? "stream" : "html"));
            body.put("title", item.getTitle());
            body.put("picture", item.getThumbnail());
            body.put("os", AppUtils.getPlatformName());
            body.put("osVersion", AppUtils.getOsVersion());
            body.put("region", AppUtils.getCountryCode());
            options.put("body", JsonEncoder.encode(body));

            HttpClient2 httpClient = new HttpClient2();
            HttpCallback callback = new HttpCallback() {
                @Override
                public void onResponse(HttpResponse2 response) {
                    String error = null;
                    if (response != null && response.getData() != null) {
                        try {
                            JSONObject resultJson = new JSONObject(response.getData());

                            // A reply counts as recorded only when it carries id, page and
                            // object_id. A reply missing title still throws from getString below
                            // and is then logged as a parse failure.
                            if (!resultJson.has("id") || !resultJson.has("page") || !resultJson.has("object_id")) {
                                error = "Failed to add history! id or page or object_id is not exsited!";
                                Log.e("EZChannelHelper", error);
                            } else {
                                Log.d("EZChannelHelper", resultJson.getString("title") + " with " + resultJson.getString("object_id") + " has been added to histories");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error = "Failed to parse result from api server with error: " + e.getMessage();
                            Log.e("EZChannelHelper", "Failed to add history with error: " + error);
                        }
                    } else {
                        // Covers both a null response and a response that carries no data.
                        error = "Failed to get record text from api server";

                        Log.e("EZChannelHelper", "Failed to add history with error: " + error);
                    }
                }
            };
            httpClient.requestAsync(options, callback);
        } else {
            Log.d("EZChannelHelper", "Channel api not initialized. Not log history.");
        }
    }

    private void addToChannel(final String token, final Bundle bundle) {
        // Used only in the toast text.
        final String name = bundle.getString("com.teltetix.iezvu.url.event.ezchannel.ezchanneladd.name");

        EZChannelAdd add = new EZChannelAdd(activity);
        add.setResultListener(new EZChannelAdd.AddResultListener() {
            @Override
            public void onAddResult(EZChannelAdd.AddResult result) {
                // On NO_TOKEN the login dialog takes over and reports to the listener itself. Any
                // result other than NO_TOKEN and SUCCESS is treated as a failure.
                switch (result) {
                    case NO_TOKEN:
                        showLoginDialog(token, bundle);
                        break;

                    case SUCCESS:
                        GaTracker.sendEvent("ezchannel", "add to channel", "from mitenor");

                        // Posted through runOnUiThread so the toast and the listener run on the UI
                        // thread, whichever thread delivers the result.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Successfully added " + name + " to Channel", Toast.LENGTH_LONG).show();
                                if (listener != null) {
                                    listener.onSucceeded();
                                }
                            }
                        });

                        break;

                    default:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "Failed to add " + name + " to Channel", Toast.LENGTH_LONG).show();
                                if (listener != null) {
                                    listener.onFailed();
                                }
                            }
                        });

                        break;
                }
            }
        });

        // Sends the bundle with the token; the outcome arrives in onAddResult above.
        add.add(token, bundle);
    }

    private void showLoginDialog(String token, Bundle bundle) {
        // The dialog receives the caller's bundle as its arguments and forwards its own add
        // outcome to the same ChannelListener.
        EZChannelLoginAddDialog dialog = new EZChannelLoginAddDialog();
        dialog.setArguments(bundle);
        dialog.setListener(new EZChannelLoginAddDialog.AddDialogListener() {
            @Override
            public void onAddFailed() {
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onAddSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }
        });
        dialog.show(activity.getFragmentManager(), EZChannelLoginAddDialog.class.toString());
    }

    public void addItem(Bundle bundle) {
        String token = EZChannelLogin.getToken(activity);
        // Null and empty tokens both count as logged out. Any other token is tried directly, and a
        // NO_TOKEN result still reaches the dialog through addToChannel.
        if (token == null || token.isEmpty()) {
            showLoginDialog(EZChannelLogin.getToken(activity), bundle);
        } else {
            addToChannel(token, bundle);
        }
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    public interface ChannelListener {
        void onFailed();

        void onSucceeded();
    }
}
