/*
 * Collapses the notification shade by calling collapsePanels on StatusBarManager through
 * reflection.
 */
package app.util2;

import android.content.Context;

import java.lang.reflect.Method;

public abstract class StatusBarUtils {

  public static void collapseStatusBar(Context context) {
    invokeStatusBarMethod(context, "collapsePanels");
  }

  private static void invokeStatusBarMethod(Context context, String methodName) {
    // Any exception is caught and printed, including a missing class, a missing method or a
    // permission error, so the call fails quietly.
    try {
      Object service = context.getSystemService("statusbar");
      Class statusbarManager = Class.forName("android.app.StatusBarManager");
      Method method = statusbarManager.getMethod(methodName);
      method.invoke(service);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
