/*
 * Filters Wi-Fi scan results by SSID: ScanResultDeviceItem entries are kept only when their name
 * matches a configured SSID group or ends in an 8-digit hex serial, and every other item type is
 * accepted. The group list comes from a raw JSON resource that is reread and reparsed on each
 * matchesSsidGroup call, so every scan item checked costs one resource read.
 */
package devicefilter;

import android.content.Context;

import com.teltetix.mitenor.R;
import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.FeatureFlags;

public class SsidGroupFilter extends DeviceItemFilter {

    /**
     * Copies the whole raw resource as UTF-8 text in 1024-char chunks into a StringWriter; the
     * finally block closes the underlying stream even if reading fails.
     */
    private String readSsidGroupJson(Context context) throws IOException {

        InputStream is = context.getResources().openRawResource(R.raw.ssid_group_json);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];

        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;

            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }

        return writer.toString();
    }

    /**
     * Returns false outright unless FeatureFlags.isSsidSerialSuffixEnabled(); otherwise the text
     * after the last "#" must be exactly 8 hex digits, so "Room#00ff12AB" gives "00ff12AB" and
     * passes, while "Room#00ff12" fails on length.
     */
    private boolean hasHexSuffix(String name) {
        if (!FeatureFlags.isSsidSerialSuffixEnabled())
            return false;

        if (name.contains("#")) {
            int wifiSSIDIndex = name.lastIndexOf("#");
            if (wifiSSIDIndex >= 0) {
                String sN = name.substring(wifiSSIDIndex + 1);
                if (sN.length() == 8 && sN.matches("[0-9A-Fa-f]{8}")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesSsidGroup(Context context, String name) {
        try {
            String ssidGroup = readSsidGroupJson(context);
            JSONObject jsyon = new JSONObject(ssidGroup);
            // Expects an object with array "key" whose elements carry an "id"; a name matches when
            // it contains any id and the text after the last separator is 8 hex digits. With no
            // separator, lastIndexOf gives -1 and the whole name must be those 8 digits.
            JSONArray jsonArray = jsyon.getJSONArray("key");
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getJSONObject(i).getString("id");
                if (name.contains(key)) {
                    int wifiSSIDIndex = name.lastIndexOf(FeatureFlags.getSsidSeparator());
                    String sN = name.substring(wifiSSIDIndex + 1);
                    if (sN.length() == 8 && sN.matches("[0-9A-Fa-f]{8}")) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // An unreadable resource makes the method return false.
            e.printStackTrace();
        } catch (JSONException e) {
            // fall back to accepting names with an 8-digit hex serial number suffix
            int wifiSSIDIndex = name.lastIndexOf(FeatureFlags.getSsidSeparator());
            String sN = name.substring(wifiSSIDIndex + 1);
            if (sN.length() == 8 && sN.matches("[0-9A-Fa-f]{8}"))
                return true;
        }
        return false;
    }

    @Override
    protected boolean accepts(Context context, BaseDeviceItem device) {
        if (device instanceof ScanResultDeviceItem) {
            //check wifi ssid first
            if (matchesSsidGroup(context, device.getName()))
                return true;
            if (hasHexSuffix(device.getName()))
                return true;

            return false;
        }
        return true;
    }
}
