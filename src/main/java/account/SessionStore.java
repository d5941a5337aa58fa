/*
 * Keeps login session values (mobile, UGC and SSO tokens and raw user info) in preferences through
 * DeviceSupportChecker, keyed by fixed names and this class's TAG. Clearing writes an empty string
 * rather than removing a key.
 */
package account;

import android.content.Context;
import android.webkit.CookieManager;

import app.user.UserInfo;

import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;

import device.DeviceSupportChecker;

public abstract class SessionStore {

  /**
   * Class.toString gives "class account.SessionStore", and that value is passed with every read
   * and write.
   */
  public static final String TAG = SessionStore.class.toString();

  /**
   * Only blanks the channel token; other tokens, user info and cookies are cleared by their own
   * methods.
   */
  public static void logout(Context context) {
    EZChannelLogin.saveToken(context, "");
  }

  public static void clearCookies(Context context) {
    // With a null callback the removal runs without notifying anyone; flush then persists the
    // cookie store.
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().flush();
  }

  public static void clearUgcToken(Context context) {
    DeviceSupportChecker.writePreference(context, "", "ugc token", TAG);
  }

  public static void clearUserInfo(Context context) {
    DeviceSupportChecker.writePreference(context, "", "user info", TAG);
  }

  public final static String getMobileToken(Context context) {
    String token = DeviceSupportChecker.readPreference(context, "mobile token", TAG);
    return token;
  }

  public final static String getUgcToken(Context context) {
    String token = DeviceSupportChecker.readPreference(context, "ugc token", TAG);
    return token;
  }

  public static UserInfo getUserInfo(Context context) {
    UserInfo userInfo = null;
    String raw = DeviceSupportChecker.readPreference(context, "user info", TAG);
    // An empty stored string, such as the one clearUserInfo leaves, yields null.
    if (!raw.isEmpty()) {
      userInfo = new UserInfo(raw);
    }
    return userInfo;
  }

  public static void setMobileToken(Context context, String token) {
    DeviceSupportChecker.writePreference(context, token, "mobile token", TAG);
  }

  public static void setSsoToken(Context context, String token) {
    DeviceSupportChecker.writePreference(context, token, "sso token", TAG);
  }

  public static void setUgcToken(Context context, String token) {
    DeviceSupportChecker.writePreference(context, token, "ugc token", TAG);
  }

  public static void setUserInfo(Context context, String raw) {
    DeviceSupportChecker.writePreference(context, raw, "user info", TAG);
  }

}
