package app.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.teltetix.mitenor.R;

import app.product.ProductNames;
import setup.TrackerConfig;

/**
 * Feature flags.
 */
public abstract class FeatureFlags {
  /**
   * All flags read from this single instance, created when the class loads. Every getter below
   * passes through whatever DefaultAppConfig returns, with no caching or override at this level,
   * so changing a value means changing DefaultAppConfig. Callers should use FeatureFlags rather
   * than construct their own config, or they may disagree with the rest of the app.
   */
  private static AppConfig config = new DefaultAppConfig();

  public static boolean isDebugEnabled() {
    return config.isDebugEnabled();
  }

  public static boolean isAnalyticsEnabled() {
    return config.isAnalyticsEnabled();
  }

  public static boolean isUpdateCheckEnabled() {
    return config.isUpdateCheckEnabled();
  }

  public static String getPlaceholder() {
    return config.getPlaceholder();
  }

  public static boolean isCrashReportingEnabled() {
    return config.isCrashReportingEnabled();
  }

  public static String getWeChatAppId() {
    return config.getWeChatAppId();
  }

  public static String getAnalyticsTrackingId() {
    return config.getAnalyticsTrackingId();
  }

  public static String getProductName() {
    return config.getProductName();
  }

  public static boolean isShareEnabled() {
    return config.isShareEnabled();
  }

  public static boolean isCastEnabled() {
    return config.isCastEnabled();
  }

  public static boolean isMirrorEnabled() {
    return config.isMirrorEnabled();
  }

  public static boolean isAutoUpdateEnabled() {
    return config.isAutoUpdateEnabled();
  }

  public static boolean isRatingPromptEnabled() {
    return config.isRatingPromptEnabled();
  }

  /**
   * True when this build is the pro product.
   */
  public static boolean isPro() {
    return ProductNames.PRO.equals(config.getProductName());
  }

  public static String getDefaultUrlPrefix() {
    return config.getDefaultUrlPrefix();
  }

  public static String getUpgradeConfigPath() {
    return config.getUpgradeConfigPath();
  }

  public static String getUpgradeSignatureKey() {
    return config.getUpgradeSignatureKey();
  }

  public static String getUpgradeQuery() {
    return config.getUpgradeQuery();
  }

  public static boolean isPhotoEnabled() {
    return config.isPhotoEnabled();
  }

  public static boolean isVideoEnabled() {
    return config.isVideoEnabled();
  }

  public static boolean isYoutubeEnabled() {
    return config.isYoutubeEnabled();
  }

  public static boolean isDlnaEnabled() {
    return config.isDlnaEnabled();
  }

  public static boolean isAirplayEnabled() {
    return config.isAirplayEnabled();
  }

  public static boolean isMiracastEnabled() {
    return config.isMiracastEnabled();
  }

  public static boolean isNewUiEnabled() {
    return config.isNewUiEnabled();
  }

  public static boolean isWireModeEnabled() {
    return config.isWireModeEnabled();
  }

  public static boolean isEzChannelEnabled() {
    return config.isEzChannelEnabled();
  }

  public static boolean isMiracodeEnabled() {
    return config.isMiracodeEnabled();
  }

  public static boolean isOfflineModeEnabled() {
    return config.isOfflineModeEnabled();
  }

  public static boolean isEzScreenEnabled() {
    return config.isEzScreenEnabled();
  }

  public static boolean isEzScreenQueryEnabled() {
    return config.isEzScreenQueryEnabled();
  }

  public static String getProjectorNameFilter() {
    return config.getProjectorNameFilter();
  }

  public static TrackerConfig getTrackerConfig() {
    return config.getTrackerConfig();
  }

  public static boolean isHighBitrateModel() {
    return config.isHighBitrateModel();
  }

  public static boolean supportsFullHd() {
    return config.supportsFullHd();
  }

  public static boolean isHighResolutionEnabled() {
    return config.isHighResolutionEnabled();
  }

  /**
   * The app's own devices only: a device must name the app's vendor.
   */
  public static boolean isMitenorProduct() {
    return config.isMitenorProduct();
  }

  /**
   * The device family that a device announcing one must belong to.
   */
  public static String getFamily() {
    return config.getFamily();
  }

  /**
   * The vendor that devices must name; "" for the product's default.
   */
  public static String getVendor() {
    return config.getVendor();
  }

  public static boolean isAndroidRxEnabled() {
    return config.isAndroidRxEnabled();
  }

  public static boolean isGoogleCastEnabled() {
    return config.isGoogleCastEnabled();
  }

  /**
   * Whether Wi-Fi networks named "NAME#" and an 8-digit hex serial are listed as devices.
   */
  public static boolean isSsidSerialSuffixEnabled() {
    return config.isSsidSerialSuffixEnabled();
  }

  /**
   * What stands between a device network's group name and its serial.
   */
  public static String getSsidSeparator() {
    return config.getSsidSeparator();
  }

  /**
   * The device list and tiles in the dark blue theme.
   */
  public static boolean isDarkBlueTheme() {
    return config.isDarkBlueTheme();
  }

  /**
   * The note edition, whose demo device offers fewer services.
   */
  public static boolean isNoteEdition() {
    return config.isNoteEdition();
  }

  /**
   * The app variant that the maker's servers are told (the "type" parameter).
   */
  public static String getAppVariant() {
    return config.getAppVariant();
  }

  /**
   * Auto-connect goes to the preferred device set in the settings rather than the last one.
   */
  public static boolean isPreferDeviceMode() {
    return config.isPreferDeviceMode();
  }

  /**
   * Photos are shown on the device as the phone's screen moves (mirrored), not one still at a
   * time.
   */
  public static boolean isAnimationEnabled() {
    return config.isAnimationEnabled();
  }

  /**
   * The screen-mirroring settings show their guide pictures.
   */
  public static boolean isGuideDisabled() {
    return config.isGuideDisabled();
  }

  /**
   * The photo slideshow offers no short interval.
   */
  public static boolean isShortSlideIntervalHidden() {
    return config.isShortSlideIntervalHidden();
  }

  /**
   * Photos can't be zoomed with the fingers.
   */
  public static boolean isZoomDisabled() {
    return config.isZoomDisabled();
  }

  /**
   * Whether a service shows its tutorial the first time.
   */
  public static boolean isTutorialEnabled() {
    return config.isTutorialEnabled();
  }

  /**
   * The signed-in features: requests carry the user's token once signed in.
   */
  public static boolean isEnabled() {
    return config.isEnabled();
  }

  /**
   * The QR set-up joins the device's own Wi-Fi, so the phone's Wi-Fi must be on. True when it is;
   * otherwise the user is asked to turn it on in the settings, and onEnabled runs once it is on,
   * or onDeclined if the user says no.
   */
  public static boolean ensureFeatureEnabled(final Activity activity, final Runnable onEnabled, final Runnable onDeclined) {
    final Context context = activity.getApplicationContext();
    if (((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()) {
      return true;
    }
    new AlertDialog.Builder(activity)
        .setMessage(R.string.text_please_turnon_wifi)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context receiverContext, Intent intent) {
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_ENABLED) {
                  context.unregisterReceiver(this);
                  onEnabled.run();
                }
              }
            };
            context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            final Application application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
              @Override
              public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                  application.unregisterActivityLifecycleCallbacks(this);
                  try {
                    context.unregisterReceiver(receiver);
                  } catch (IllegalArgumentException alreadyUnregistered) {
                    // Wi-Fi came on earlier and the receiver was already removed.
                  }
                }
              }

              @Override
              public void onActivityCreated(Activity created, Bundle savedInstanceState) {
              }

              @Override
              public void onActivityStarted(Activity started) {
              }

              @Override
              public void onActivityResumed(Activity resumed) {
              }

              @Override
              public void onActivityPaused(Activity paused) {
              }

              @Override
              public void onActivityStopped(Activity stopped) {
              }

              @Override
              public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
              }
            });
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            onDeclined.run();
          }
        })
        .show();
    return false;
  }

  /**
   * Whether this build has the signed-in features; where it has none, the screen says so and
   * closes.
   */
  public static boolean checkAndShow(Activity activity) {
    if (isEnabled()) {
      return true;
    }
    Toast.makeText(activity, R.string.text_sign_in_unavailable, Toast.LENGTH_LONG).show();
    activity.finish();
    return false;
  }
}
