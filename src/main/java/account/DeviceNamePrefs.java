/*
 * Reads two settings from the default shared preferences: the device name, which falls back to the
 * build model when none is saved, and bookmark support, which defaults to true.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public abstract class DeviceNamePrefs {

  public static String getDeviceName(Context context){
    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    String prefDeviceName = defaultPrefs.getString("com.teltetix.iezvu.device_name",
            Build.MODEL);
    return prefDeviceName;
  }

  public static boolean isBookmarkSupported(Context context) {
    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    return defaultPrefs.getBoolean("com.teltetix.iezvu.support_bookmark", true);
  }

}
