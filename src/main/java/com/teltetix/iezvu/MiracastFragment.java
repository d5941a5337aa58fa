/*
 * A page that explains mirroring through the system's screen cast, using a support list stored as
 * JSON text in the TAG preferences under the key TAG. The static helpers read that list: its
 * "hdcp" setting, and an "image" address that prefetchInstructionImage downloads in advance.
 * onCreateView shows the list's "text", a picture from a file path stored under "image" in the
 * same preferences, and a button that opens the cast settings. isAnyAddressAllowed reads a flag
 * from preferences the caller supplies.
 */
package com.teltetix.iezvu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetix.mitenor.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

import app.util.ImageDownloadTask;
import app.util2.CastSettingsLauncher;

/**
 * Mirroring through the system's screen cast: the maker's Miracast list for this phone (kept by
 * SchemaUpdateUtils under TAG: its "text", instruction "image" and "hdcp" setting) tells how, and
 * a button opens the system's cast settings. It is also the older remote's Miracast page, whose
 * preferences (under TAG) say whether a device at any address is taken ("any_address").
 */
public class MiracastFragment extends MiteNorPageFragment {
    /**
     * Class.toString gives "class " followed by the full class name. That string names both the
     * preference file and the key that holds the list.
     */
    public static final String TAG = MiracastFragment.class.toString();

    private static JSONObject getSupportList(Context context) {
        // The default "{}" makes a missing list parse as an empty object.
        String list = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(TAG, "{}");
        try {
            return new JSONObject(list);
        } catch (JSONException e) {
            // Stored text that is not valid JSON also gives an empty object, so every lookup
            // returns its default.
            return new JSONObject();
        }
    }

    /**
     * Whether the older remote takes a device at any address, not only at the addresses of the
     * devices' own networks.
     */
    public boolean isAnyAddressAllowed(SharedPreferences preferences) {
        // The flag is read from whatever preferences the caller passes in, and is false if never
        // set.
        return preferences.getBoolean("any_address", false);
    }

    /**
     * "enable", "disable", or "" where the list says nothing.
     */
    public static String getHdcpSetting(Context context) {
        return getSupportList(context).optString("hdcp", "");
    }

    /**
     * Fetches the instruction picture ahead, so that the screen shows it at once.
     */
    public static void prefetchInstructionImage(Context context) {
        try {
            // An empty or missing "image" means nothing is downloaded.
            String image = getSupportList(context).optString("image", "");
            if (!image.isEmpty()) {
                // The download runs on the shared thread pool, so it is not held up behind other
                // tasks queued on AsyncTask's default serial executor.
                new ImageDownloadTask(context, "miracast", TAG, "image", new URL(image)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (MalformedURLException e) {
            // A malformed image address is only printed, and nothing is downloaded.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        // The text is empty when the list has no "text".
        text.setText(getSupportList(context).optString("text", ""));
        layout.addView(text);
        // The picture comes from a file path stored under "image" in the TAG preferences, not from
        // the address in the list. With no path stored, no image view is added.
        String imagePath = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString("image", null);
        if (imagePath != null) {
            ImageView image = new ImageView(context);
            // decodeFile returns null for a missing or unreadable file, and the image view then
            // shows nothing.
            image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            layout.addView(image);
        }
        Button settings = new Button(context);
        settings.setText(R.string.miracast_open_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is looked up when the button is tapped, not when the view is built.
                CastSettingsLauncher.openCastSettings(getActivity());
            }
        });
        layout.addView(settings);
        return layout;
    }
}
