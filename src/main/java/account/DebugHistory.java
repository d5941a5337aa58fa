/*
 * Keeps a debug log as a JSON array string in the default shared preferences, appending each entry
 * under a class-wide lock. When the consent settings allow, it also echoes an entry as a toast and
 * as a notification. The other getters gather session, client and token values from other helpers.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import common.CrossBorderConsent;
import app.support.NotificationConfig;

import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.cloudmessage.FcmUtility;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;
import com.google.gson.Gson;

import app.script.JavaScriptHelper;
import app.util.DeviceUtils;
import logging.LogEntry;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class DebugHistory {

  /**
   * Reads, extends and writes back the whole array while holding the class lock, which getHistory
   * and setHistory also take, so two appends cannot lose each other's entry. Each element is the
   * entry's Gson JSON text stored as a string, not as a nested object. If the stored text fails to
   * parse, the entry is dropped and the old history is kept.
   */
  public static synchronized void appendHistory(Context context, LogEntry historyEntry){

    Gson gson = new Gson();
    String item = gson.toJson(historyEntry);

    JSONArray array = null;
    String history = getHistory(context);
    try {
      // An empty stored value, which is the default when nothing was saved, starts a fresh array.
      if (history.isEmpty()){
        array = new JSONArray();
      }
      else {
        array = new JSONArray(history);
      }
      array.put(item);
      setHistory(context, array.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public static void recordAndNotify(Context context, LogEntry historyEntry, NotificationConfig.NotificationOption option){

    appendHistory(context, historyEntry);

    if (CrossBorderConsent.isToastEnabled(context)) {
      // The toast uses the application context rather than the caller's.
      Toast.makeText(Application.getAppContext(), historyEntry.toString(), Toast.LENGTH_SHORT).show();
    }

    if (CrossBorderConsent.isNotificationEnabled(context)){
      NotificationConfig.sendNotification(context, option, historyEntry);
    }

  }

  public static String getSessionId(Context context){
    JavaScriptHelper javaScriptHelper = new JavaScriptHelper();
    String script = javaScriptHelper.selectNewestScript(context, null);
    return javaScriptHelper.parseScriptVersion(script);
  }

  public static String getClientId(Context context){
    String clientId = DeviceUtils.getClientId(context);
    return clientId;
  }


  public static String getChannelToken(Context context){
    return EZChannelLogin.getToken(context);
  }

  public static String getFcmToken(Context context){
    return FcmUtility.getToken(context);
  }

  public static String getMobileToken(Context context){
    return SessionStore.getMobileToken(context);
  }

  public static String getUgcToken(Context context){
    return SessionStore.getUgcToken(context);
  }

  private static String HISTORY = " debug_history";

  public static synchronized void setHistory(Context context, String value){

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(HISTORY, value).commit();
  }

  public static synchronized String getHistory(Context context){

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPreferences.getString(HISTORY, "");
  }
}
