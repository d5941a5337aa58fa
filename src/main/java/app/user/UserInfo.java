/*
 * Parses a user JSON string into a username, a last social value and a last image value. Text that
 * is not a valid JSON object is logged and treated as an empty object, so every field then
 * defaults to "". Any field missing from valid JSON defaults to "" as well.
 */
package app.user;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final String username;
    private final String lastSocial;
    private final String lastImage;

    public UserInfo(String jsonString) {
        JSONObject json = null;

        try {
            json = new JSONObject(jsonString);
        } catch (JSONException exception) {
            Log.e("UserInfo", "invalid json object");
            exception.printStackTrace();
            // Falling back to an empty object lets the opt lookups below run unchanged and yield
            // their defaults.
            json = new JSONObject();
        }

        username = json.optString("username", "");
        lastSocial = json.optString("last_social", "");
        lastImage = json.optString("last_image", "");
    }

    public String getLastImage() {
        return this.lastImage;
    }

    public String getUsername() {
        return this.username;
    }
}
