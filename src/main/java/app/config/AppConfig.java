/*
 * Declares the build's settings as getters: feature and service switches, plus strings such as the
 * product name, IDs, upgrade settings and the SSID separator. FeatureFlags holds one
 * implementation, a DefaultAppConfig, in a static field. It exposes each getter here as a static
 * method that forwards to that object, so other code reads settings through FeatureFlags.
 */
package app.config;

import setup.TrackerConfig;

/**
 * App configurations.
 */

public interface AppConfig {
  boolean isDebugEnabled();

  boolean isAnalyticsEnabled();

  boolean isUpdateCheckEnabled();

  String getPlaceholder();

  boolean isCrashReportingEnabled();

  String getWeChatAppId();

  String getAnalyticsTrackingId();

  /**
   * FeatureFlags.isPro compares this value with ProductNames.PRO.
   */
  String getProductName();

  boolean isShareEnabled();

  boolean isCastEnabled();

  boolean isMirrorEnabled();

  boolean isAutoUpdateEnabled();

  boolean isRatingPromptEnabled();

  String getDefaultUrlPrefix();

  String getUpgradeConfigPath();

  String getUpgradeSignatureKey();

  String getUpgradeQuery();

  boolean isPhotoEnabled();

  boolean isVideoEnabled();

  boolean isYoutubeEnabled();

  boolean isDlnaEnabled();

  boolean isAirplayEnabled();

  boolean isMiracastEnabled();

  boolean isNewUiEnabled();

  boolean isWireModeEnabled();

  boolean isEzChannelEnabled();

  boolean isMiracodeEnabled();

  boolean isOfflineModeEnabled();

  boolean isEzScreenEnabled();

  boolean isEzScreenQueryEnabled();

  String getProjectorNameFilter();

  /**
   * Returns an object rather than a flag; DefaultAppConfig builds a new one on each call.
   */
  TrackerConfig getTrackerConfig();

  boolean isHighBitrateModel();

  boolean supportsFullHd();

  boolean isHighResolutionEnabled();

  boolean isMitenorProduct();

  String getFamily();

  String getVendor();

  boolean isAndroidRxEnabled();

  boolean isGoogleCastEnabled();

  boolean isSsidSerialSuffixEnabled();

  String getSsidSeparator();

  boolean isDarkBlueTheme();

  boolean isNoteEdition();

  String getAppVariant();

  boolean isPreferDeviceMode();

  boolean isTutorialEnabled();

  /**
   * When this is false, FeatureFlags.checkAndShow shows a toast and finishes the calling activity.
   */
  boolean isEnabled();

  boolean isAnimationEnabled();

  boolean isGuideDisabled();

  boolean isShortSlideIntervalHidden();

  boolean isZoomDisabled();
}
