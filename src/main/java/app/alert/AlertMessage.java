/*
 * Builds a notification's title, body and tap action from a JSON string shaped like
 * {"alert":{"title":..,"body":..,"action":{"type":..,"data":..}}}. All parsing happens once in the
 * constructor. The getters only return what it stored, and the action is a PendingIntent built by
 * createActionIntent.
 */
package app.alert;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util2.PendingIntents;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertMessage {
    private String title = "";
    private String body = "";
    private Context context;
    private PendingIntent action = null;

    /**
     * Fields are read in order, so a JSON error keeps whatever was already set. With no "action"
     * object, title and body are filled and action stays null. With null params, title and body
     * stay empty strings.
     */
    public AlertMessage(Context c, String params) {
        context = c;
        if ( params != null ) {
            try {
                JSONObject root = new JSONObject(params);
                JSONObject alert = root.getJSONObject("alert");
                title = alert.getString("title");
                body = alert.getString("body");
                action = createActionIntent(alert.getJSONObject("action"));

            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
    }

    private PendingIntent createActionIntent(JSONObject action) {
        try {
            // Only a "link" type (in any case) with non-empty data yields an intent; any other
            // type returns null. Both branches open the URI with ACTION_VIEW and
            // FLAG_CANCEL_CURRENT, and only the non-mailto branch adds FLAG_ACTIVITY_NEW_TASK.
            if ( action.getString("type").compareToIgnoreCase("link") == 0 && !action.getString("data").isEmpty() ) {
                Uri uri = Uri.parse(action.getString("data"));
                if ( uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("mailto") ) {
                    Intent message = new Intent(Intent.ACTION_VIEW, uri);
                    return PendingIntents.getActivityPendingIntent(context, 0, message, PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    Intent message = new Intent(Intent.ACTION_VIEW, uri);
                    message.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return PendingIntents.getActivityPendingIntent(context, 0,message, PendingIntent.FLAG_CANCEL_CURRENT);
                }
        }

        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        return null;
    }

    public PendingIntent getAction() {
        return action;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }


}
