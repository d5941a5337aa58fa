/*
 * Answers every AppConfig getter with a fixed literal. FeatureFlags keeps one instance in its
 * static config field and forwards each of its static getters here, so a value edited here is what
 * every FeatureFlags caller sees. No method reads fields, arguments or other state, so each call
 * gives the same value; getTrackerConfig builds a new TrackerConfig on each call.
 */
package app.config;

import setup.TrackerConfig;

public class DefaultAppConfig implements AppConfig {
    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return true;
    }

    @Override
    public boolean isUpdateCheckEnabled() {
        return true;
    }

    @Override
    public String getPlaceholder() {
        return "-";
    }

    @Override
    public boolean isCrashReportingEnabled() {
        return false;
    }

    @Override
    public String getWeChatAppId() {
        return "YOUR_WECHAT_APP_ID";
    }

    @Override
    public String getAnalyticsTrackingId() {
        return "YOUR_GA_TRACKING_ID";
    }

    @Override
    public String getProductName() {
        // FeatureFlags.isPro compares this with ProductNames.PRO. getFamily and getAppVariant
        // return the same literal from their own return statements, so changing one of the three
        // leaves the other two as they are.
        return "mitenor";
    }

    @Override
    public boolean isShareEnabled() {
        return true;
    }

    @Override
    public boolean isCastEnabled() {
        return true;
    }

    @Override
    public boolean isMirrorEnabled() {
        return true;
    }

    @Override
    public boolean isAutoUpdateEnabled() {
        return true;
    }

    @Override
    public boolean isRatingPromptEnabled() {
        return true;
    }

    @Override
    public String getDefaultUrlPrefix() {
        return "";
    }

    @Override
    public String getUpgradeConfigPath() {
        return "/upgrade/mitenor/appcast.conf";
    }

    @Override
    public String getUpgradeSignatureKey() {
        return "YOUR_UPGRADE_SIGNATURE_KEY";
    }

    @Override
    public String getUpgradeQuery() {
        // Starts with "&", the form of a parameter joined to a query string that already has one.
        return "&type=mitenor";
    }

    @Override
    public boolean isPhotoEnabled() {
        return true;
    }

    @Override
    public boolean isVideoEnabled() {
        // Video is off, while photo, YouTube and DLNA are on.
        return false;
    }

    @Override
    public boolean isYoutubeEnabled() {
        return true;
    }

    @Override
    public boolean isDlnaEnabled() {
        return true;
    }

    @Override
    public boolean isAirplayEnabled() {
        // AirPlay and Miracast report false; Google Cast and mirroring report true.
        return false;
    }

    @Override
    public boolean isMiracastEnabled() {
        return false;
    }

    @Override
    public boolean isNewUiEnabled() {
        return true;
    }

    @Override
    public boolean isWireModeEnabled() {
        return true;
    }

    @Override
    public boolean isEzChannelEnabled() {
        return true;
    }

    @Override
    public boolean isMiracodeEnabled() {
        return false;
    }

    @Override
    public boolean isOfflineModeEnabled() {
        return true;
    }

    @Override
    public boolean isEzScreenEnabled() {
        return true;
    }

    @Override
    public boolean isEzScreenQueryEnabled() {
        return true;
    }

    @Override
    public String getProjectorNameFilter() {
        return "";
    }

    @Override
    public TrackerConfig getTrackerConfig() {
        // This is the only getter here that allocates. Each call builds a new TrackerConfig, so
        // callers never share one instance.
        return new TrackerConfig();
    }

    @Override
    public boolean isHighBitrateModel() {
        // High bitrate is off, although supportsFullHd and isHighResolutionEnabled both return
        // true.
        return false;
    }

    @Override
    public boolean supportsFullHd() {
        return true;
    }

    @Override
    public boolean isHighResolutionEnabled() {
        return true;
    }

    @Override
    public boolean isMitenorProduct() {
        return true;
    }

    @Override
    public String getFamily() {
        return "mitenor";
    }

    @Override
    public String getVendor() {
        return "";
    }

    @Override
    public boolean isAndroidRxEnabled() {
        return true;
    }

    @Override
    public boolean isGoogleCastEnabled() {
        return true;
    }

    @Override
    public boolean isSsidSerialSuffixEnabled() {
        return true;
    }

    @Override
    public String getSsidSeparator() {
        return "#";
    }

    @Override
    public boolean isDarkBlueTheme() {
        return false;
    }

    @Override
    public boolean isNoteEdition() {
        return false;
    }

    @Override
    public String getAppVariant() {
        return "mitenor";
    }

    @Override
    public boolean isPreferDeviceMode() {
        return false;
    }

    @Override
    public boolean isTutorialEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isAnimationEnabled() {
        return true;
    }

    @Override
    public boolean isGuideDisabled() {
        // isGuideDisabled, isShortSlideIntervalHidden and isZoomDisabled are worded as negatives,
        // unlike most getters here. Their false means nothing is disabled or hidden, and setting
        // one to true turns its feature off.
        return false;
    }

    @Override
    public boolean isShortSlideIntervalHidden() {
        return false;
    }

    @Override
    public boolean isZoomDisabled() {
        return false;
    }
}
