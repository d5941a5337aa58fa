/*
 * Stores the last device's name and its SSID as a pair in a private shared preferences file, where
 * an empty string means that no device is remembered.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class LastDevicePrefs {
  public static String getLastDeviceName(Context context){
    SharedPreferences preferences = context.getSharedPreferences("mitenor last preference",
        Context.MODE_PRIVATE);
    return preferences.getString("share preference key, last device", "");
  }

  public static String getLastDeviceSsid(Context context){
    SharedPreferences preferences = context.getSharedPreferences("mitenor last preference",
        Context.MODE_PRIVATE);
    return preferences.getString("share preference key,ssid related to last device", "");
  }


  /**
   * Writes empty strings instead of removing the keys, so both getters return empty in either
   * case.
   */
  public static void clearLastDevice(Context context) {
    saveLastDevice("", "", context);
  }

  public static void saveLastDevice(String name, String ssid, Context context){
    // With a null context the save is skipped without notice; commit writes both keys
    // synchronously.
    if (context != null) {
      SharedPreferences preferences = context.getSharedPreferences("mitenor last preference",
          Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("share preference key, last device", name);
      editor.putString("share preference key,ssid related to last device",
          ssid);
      editor.commit();
    }
  }
}
