/*
 * Opens a system screen for casting or wireless display. It chooses between the standard cast
 * settings action and vendor-specific activities by Build.MODEL and Build.MANUFACTURER. Every
 * candidate intent is checked with resolveActivity before startActivity, so when nothing matches
 * the call does nothing.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public abstract class CastSettingsLauncher {

  public static void openCastSettings(Context context) {
    final PackageManager pm = context.getPackageManager();
    Intent intent;

    // The standard action is resolved first, and whether any activity handles it decides which of
    // the two branches below runs.
    intent = new Intent(Settings.ACTION_CAST_SETTINGS);

    if (intent.resolveActivity(pm) != null) {
      // When the standard action resolves, Nexus, HTC and Sony devices try their own activity
      // first and fall back to the standard action. Devices from other makers use the standard
      // action unchanged. The Nexus test reads the model, so it wins over any manufacturer match.
      if (Build.MODEL.toLowerCase().contains("nexus")) {
        intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
        if (intent.resolveActivity(pm) == null) {
          intent = new Intent(Settings.ACTION_CAST_SETTINGS); // fall back to the cast settings action
        }
      } else if (android.os.Build.MANUFACTURER.toLowerCase().contains("htc")) {
        intent = new Intent();
        intent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
        if (intent.resolveActivity(pm) == null) {
          // fall back to the cast settings action, aimed at the same activity
          intent = new Intent(Settings.ACTION_CAST_SETTINGS);
          intent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
        }
      } else if (android.os.Build.MANUFACTURER.toLowerCase().contains("sony")) {
        intent = new Intent();
        intent.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
        if (intent.resolveActivity(pm) == null) {
          intent = new Intent(Settings.ACTION_CAST_SETTINGS); // fall back to the cast settings action
        }
      }

      // Resolved again because the vendor branches may have replaced intent.
      if (intent.resolveActivity(pm) != null) {
        context.startActivity(intent);
      }
    } else {

      // Without the standard action, only the listed makers have a route: a Nexus or HTC
      // component, an LG screen-share action, a Sony component, or a Samsung cast-start action.
      // Every other device gets no screen.
      if (Build.MODEL.toLowerCase().contains("nexus")) {
        intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
        if (intent.resolveActivity(pm) != null) {
          context.startActivity(intent);
        }
      } else if (android.os.Build.MANUFACTURER.toLowerCase().contains("htc")) {
        intent = new Intent();
        intent.setClassName("com.htc.wifidisplay", "com.htc.wifidisplay.activities.MediaOutputActivity");
        if (intent.resolveActivity(pm) != null) {
          context.startActivity(intent);
        }
      } else if (android.os.Build.MANUFACTURER.toLowerCase().contains("lg")) {
        intent = new Intent("android.settings.WIFI_SCREEN_SHARE");
        if (intent.resolveActivity(pm) != null) {
          context.startActivity(intent);
        }
      } else if (android.os.Build.MANUFACTURER.toLowerCase().contains("sony")) {
        intent = new Intent();
        intent.setClassName("com.sonymobile.tvout.wifidisplay", "com.sonymobile.tvout.wifidisplay.WfdStarterActivity");
        if (intent.resolveActivity(pm) != null) {
          context.startActivity(intent);
        }

      } else if (android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
        intent = new Intent("com.sec.android.allshare.intent.action.CAST_START");
        if (intent.resolveActivity(pm) != null) {
          context.startActivity(intent);
        }
      }
    }

  }
}
