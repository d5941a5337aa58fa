/*
 * Describes each service the app can show and maps between those services and a device's reported
 * capabilities. A service has a numeric value, a key, icon and label resources, flags and a
 * handler class. fromValue turns a number into a Service2 by scanning the ordered array from
 * ServiceRegistry, and values() hands out that same array. getServiceBitmask reads a hex string
 * from the device parameters, and supportsAirControl tests one bit of the result. A service state
 * string is written and read through DeviceSupportChecker under the key "service state".
 */
package app.service;

import android.content.Context;
import android.util.Log;

import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.mitenor.R;
import com.teltetix.iezvu.function.servicefunc.AdvancedFunc;
import com.teltetix.iezvu.function.servicefunc.AirControlFunc;
import com.teltetix.iezvu.function.servicefunc.AirDiskFunc;
import com.teltetix.iezvu.function.servicefunc.AirMicFunc;
import com.teltetix.iezvu.function.servicefunc.AirSetupFunc;
import com.teltetix.iezvu.function.servicefunc.AirViewFunc;
import com.teltetix.iezvu.function.servicefunc.AppsFunc;
import com.teltetix.iezvu.function.servicefunc.CloudStorageFunc;
import com.teltetix.iezvu.function.servicefunc.CloudVideoFunc;
import com.teltetix.iezvu.function.servicefunc.CommentFunc;
import com.teltetix.iezvu.function.servicefunc.EZAdAutoPlayFunc;
import com.teltetix.iezvu.function.servicefunc.EZAdHashTagFunc;
import com.teltetix.iezvu.function.servicefunc.EZAdPlayListFunc;
import com.teltetix.iezvu.function.servicefunc.EZAdVoiceControlFunc;
import com.teltetix.iezvu.function.servicefunc.EZBoardFunc;
import com.teltetix.iezvu.function.servicefunc.EZKeepFunc;
import com.teltetix.iezvu.function.servicefunc.EZNoteFunc;
import com.teltetix.iezvu.function.servicefunc.EzChannelFunc;
import com.teltetix.iezvu.function.servicefunc.HelpFunc;
import com.teltetix.iezvu.function.servicefunc.IpCamFunc;
import com.teltetix.iezvu.function.servicefunc.LiveCamFunc;
import com.teltetix.iezvu.function.servicefunc.LiveStreamTvFunc;
import com.teltetix.iezvu.function.servicefunc.MiracastFunc;
import com.teltetix.iezvu.function.servicefunc.MultiRoomFunc;
import com.teltetix.iezvu.function.servicefunc.MusicFunc;
import com.teltetix.iezvu.function.servicefunc.NotificationFunc;
import com.teltetix.iezvu.function.servicefunc.PhotoFunc;
import com.teltetix.iezvu.function.servicefunc.PreferenceFunc;
import com.teltetix.iezvu.function.servicefunc.RadioFunc;
import com.teltetix.iezvu.function.servicefunc.SettingFunc;
import com.teltetix.iezvu.function.servicefunc.ShoppingFunc;
import com.teltetix.iezvu.function.servicefunc.SplitScreenFunc;
import com.teltetix.iezvu.function.servicefunc.ThemeFunc;
import com.teltetix.iezvu.function.servicefunc.UpdateFunc;
import com.teltetix.iezvu.function.servicefunc.VideoFunc;
import com.teltetix.iezvu.function.servicefunc.WebFunc;
import com.teltetix.iezvu.function.servicefunc.WifiApFunc;

import java.util.Locale;

import app.config.FeatureFlags;
import device.DeviceSupportChecker;

public abstract class ServiceBitmask
{
    /**
     * Class.toString yields "class app.service.ServiceBitmask", and that string is the tag passed
     * to the preference helpers.
     */
    public static final String TAG = ServiceBitmask.class.toString();

    /**
     * Each constant carries a numeric value, a key that toString returns, icon and text resource
     * ids, a color resource, featured and premium flags and an optional handler class. Some
     * constants pass 0 for both resource ids. Values are lookup keys rather than single bits in
     * general: SERVICE_ADVANCED is 0x03 and SERVICE_SERIAL_CONTROL is 0.
     */
    public enum Service2 {
        /**
         * Each constant uses whichever constructor matches its arguments. A boolean right after
         * the text id sets featured, while a boolean after the handler class sets premium instead.
         */
        SERVICE_DLNA(0x10, "dlna", R.drawable.dlna_selector, R.string.dlna_icon_text, true),
        SERVICE_EZMIRROR(0x20, "ezmirror", R.drawable.ezmirror_selector, R.string.ezmirror_icon_text, true, MiracastFunc.class),
        SERVICE_USBMIRROR(0x50, "usb_mirror", R.drawable.usb_mirror_selector, R.string.usb_display_text, true),
        SERVICE_SETTING(0x0100, "setting", R.drawable.settings_selector, R.string.setting_icon_text, true, SettingFunc.class),
        SERVICE_SCREENCAST(0x8000, "mitenor", R.drawable.ic_screencast_on, R.string.text_mirror_config, true),
        SERVICE_PHOTO(0x01, "photo", R.drawable.photo_selector, R.string.photo_icon_text, R.color.list_yellow, PhotoFunc.class),
        SERVICE_CAMERA(0x02, "camera", R.drawable.camera_selector, R.string.camera_icon_text, R.color.list_lightpink, LiveCamFunc.class),
        SERVICE_MUSIC(0x04, "music", R.drawable.music_selector, R.string.music_icon_text, R.color.list_babygreen, MusicFunc.class),
        SERVICE_VIDEO(0x08, "video", R.drawable.video_selector, R.string.video_icon_text, R.color.list_lightgreen, VideoFunc.class),
        SERVICE_WEB(0x80, "web", R.drawable.web_selector, R.string.web_icon_text, R.color.list_pink, WebFunc.class),
        SERVICE_EZAIR(0x00000200, "ezair", R.drawable.ezair_selector, R.string.ezair_icon_text),
        SERVICE_CLOUD_VIDEO(0x0400, "cloud_video", R.drawable.cloudvideo_selector, R.string.cloud_video_icon_text, CloudVideoFunc.class),
        SERVICE_MAP(0x0800, "map", R.drawable.map_selector, R.string.map_icon_text),
        SERVICE_CLOUD_STORAGE(0x00001000, "cloud_storage", R.drawable.cloudstorage_selector, R.string.cloud_storage_icon_text, R.color.list_skyblue, CloudStorageFunc.class),
        SERVICE_TV(0x00002000, "tv", R.drawable.live_selector, R.string.tv_icon_text, LiveStreamTvFunc.class),
        SERVICE_SPLIT_SCREEN(0x00004000, "split_screen", R.drawable.splitscreen_selector, R.string.split_screen_icon_text, true, SplitScreenFunc.class),
        SERVICE_COMMENT(0x10000, "comment", R.drawable.comment_selector, R.string.comment_icon_text, true, CommentFunc.class),
        SERVICE_UPDATE(0x00020000, "update", R.drawable.update_selector, R.string.update_icon_text, UpdateFunc.class),
        SERVICE_SOCIAL(0x00100000, "social", R.drawable.social_selector, R.string.login, true),
        SERVICE_PREFERENCE(0x00400000, "preference", R.drawable.preference, R.string.preference_icon_text, true, PreferenceFunc.class),
        SERVICE_AIR_CONTROL(0x00800000, "aircontrol", R.drawable.air_control_selector, R.string.air_control_text, AirControlFunc.class),
        SERVICE_AIR_DISK(0x01000000, "airdisk", R.drawable.air_disk_selector, R.string.air_disk_text, R.color.list_lightgray, AirDiskFunc.class),
        SERVICE_AIR_SETUP(0x04000000, "airsetup", R.drawable.settings_selector, R.string.setting_icon_text, true, AirSetupFunc.class),
        SERVICE_RADIO(0x08000000, "radio", R.drawable.radio_selector, R.string.radio_text, RadioFunc.class),
        SERVICE_AIR_VIEW(0x10000000, "airview", R.drawable.air_view_selector, R.string.air_view_text, AirViewFunc.class),
        SERVICE_HELP(0x40000000, "help", R.drawable.help_btn_selector, R.string.help_icon_text, true, HelpFunc.class),
        SERVICE_WIFIAP(0x80000000, "3g4g", R.drawable.wifiap_selector, R.string.wifiap_icon_text, true, WifiApFunc.class),
        SERVICE_EZCHANNEL(0x80000, "ezchannel", R.drawable.ezchannel_selector, R.string.ezchannel_icon_text, R.color.list_purple, EzChannelFunc.class),
        SERVICE_AIRMIC(0x20000000, "airmic", R.drawable.mic_selector, R.string.airmic_icon_text, AirMicFunc.class),
        SERVICE_APPS(0x30000000, "apps", R.drawable.apps_selector, R.string.apps_icon_text, R.color.list_grayblue, AppsFunc.class),
        SERVICE_SHOPPING(0x50000000, "shopping", R.drawable.shopping_selector, R.string.shopping_icon_text, ShoppingFunc.class),
        SERVICE_MULTIROOM(0x60000000, "multiroom", R.drawable.shopping_selector, R.string.shopping_icon_text, MultiRoomFunc.class),
        SERVICE_ADVANCED(0x03, "advanced", R.drawable.advanced_selector, R.string.advanced_text, true, AdvancedFunc.class),
        SERVICE_BOOKMARK(0x07, "bookmark", 0, 0),
        SERVICE_AUDIO_IN(0x30, "audio-in", 0, 0),
        SERVICE_EZBOARD(0x60, "ezboard", R.drawable.ezboard_selector, R.string.ezboard_icon_text, EZBoardFunc.class),
        SERVICE_SIGNOUT(0x70, "signout", R.drawable.signout_selector, R.string.signout_text, true),
        SERVICE_THEME(0x90, "theme", R.drawable.theme_selector, R.string.theme_text, true, ThemeFunc.class),
        SERVICE_EZNOTE(0x00003000, "eznote", R.drawable.eznote_selector, R.string.eznote_icon_text, EZNoteFunc.class),
        SERVICE_EZKEEP(0x00005000, "ezkeep", R.drawable.ezkeep_selector, R.string.ezkeep_icon_text, EZKeepFunc.class),
        SERVICE_FW_OTA(0x6000, "fw_ota", R.drawable.fw_ota_selector, R.string.fw_ota_text, true),
        SERVICE_EZMIRACAST(0x7000, "ezmiracast", R.drawable.ezmirror_selector, R.string.ezmirror_icon_text, true),
        SERVICE_NOTIFICATION_NEWS(0x9000, "notification_news", R.drawable.notification_news_selector, R.string.notification_news_icon_text, true, NotificationFunc.class),
        SERVICE_EZCHROMECAST(0x30000, "custom_chromecast_rx", 0, 0),
        SERVICE_AD_AUTOPLAY(0x50000, "ad_autoplay", R.drawable.ad_autoplay_selector, R.string.ad_autoplay_text, EZAdAutoPlayFunc.class, true),
        SERVICE_AD_HASHTAG(0x60000, "ad_hashtag", R.drawable.ad_hashtag_selector, R.string.ad_hashtag, EZAdHashTagFunc.class, true),
        SERVICE_AD_PLAYLIST(0x70000, "ad_playlist", R.drawable.ad_playlist_selector, R.string.ad_playlist, EZAdPlayListFunc.class, true),
        SERVICE_AD_VOICECONTROL(0x300000, "ad_voicecontrol", R.drawable.ad_voicecontrol_selector, R.string.ad_voicecontrol, EZAdVoiceControlFunc.class, true),
        SERVICE_IPCAM(0x500000, "onvif_ipcam", R.drawable.ip_cam_selector, R.string.ip_cam_icon_text, IpCamFunc.class),
        SERVICE_MEDIA(0x600000, "media", R.drawable.video_selector, R.string.media_icon_text),
        SERVICE_NEWS(0x40000, "news", 0, 0),
        SERVICE_MESSAGES(0x80000, "messages", 0, 0),
        /**
         * Constants missing from ServiceRegistry, such as this one or SERVICE_DLNA, are never
         * returned by fromValue or values(). SERVICE_WEB is the one exception, reached through its
         * explicit check.
         */
        SERVICE_SERIAL_CONTROL(0x00000000, "serial_control", 0, 0)
        ;

        /**
         * fromValue compares against this field. supportsAirControl instead tests the literal
         * 0x800000, which equals SERVICE_AIR_CONTROL's value, so changing one does not change the
         * other.
         */
        int value;
        String key;
        int iconResId;
        int textResId;
        /**
         * Every constructor that takes no color argument keeps this default, so only constants
         * that pass a color id differ from it.
         */
        int colorResId = R.color.list_purple;
        boolean featured;
        /**
         * Set only by the constructor whose boolean follows the handler class.
         */
        boolean premium;
        /**
         * Stays null for constants built without a handler class, and getFunctionClass then
         * returns null.
         */
        Class functionClass;

        /**
         * Chains to the featured constructor with false, which leaves functionClass null and
         * premium false.
         */
        Service2(int value, String key, int iconResId, int textResId) {
            this(value, key, iconResId, textResId, false);
        }

        Service2(int value, String key, int iconResId, int textResId, boolean featured) {
            this.value = value;
            this.key = key;
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.featured = featured;
        }

        /**
         * Chains with featured set to false, so functionClass is set but colorResId keeps its
         * default.
         */
        Service2(int value, String key, int iconResId, int textResId, Class functionClass) {
            this(value, key, iconResId, textResId, false, functionClass);
        }

        /**
         * Chains with featured set to false, so constants built with this signature are never
         * featured.
         */
        Service2(int value, String key, int iconResId, int textResId, int colorResId, Class functionClass) {
            this(value, key, iconResId, textResId, colorResId, false, functionClass);
        }

        Service2(int value, String key, int iconResId, int textResId, boolean featured, Class functionClass) {
            this.value = value;
            this.key = key;
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.featured = featured;
            this.functionClass = functionClass;
        }

        Service2(int value, String key, int iconResId, int textResId, int colorResId, boolean featured, Class functionClass) {
            this.value = value;
            this.key = key;
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.colorResId = colorResId;
            this.featured = featured;
            this.functionClass = functionClass;
        }

        /**
         * Takes no featured flag, so premium entries such as SERVICE_AD_AUTOPLAY are never
         * featured, and colorResId keeps its default.
         */
        Service2(int value, String key, int iconResId, int textResId, Class functionClass, boolean premium) {
            this.value = value;
            this.key = key;
            this.iconResId = iconResId;
            this.textResId = textResId;
            this.functionClass = functionClass;
            this.premium = premium;
        }

        /**
         * Depends only on FeatureFlags and not on the constant, so every service returns the same
         * color; the per-constant colorResId is not read here.
         */
        public int getThemeColor() {
            if ( FeatureFlags.isDarkBlueTheme() ) {
                return R.color.list_darkblue;
            } else {
                return R.color.list_theme_default;
            }
        }

        public int getIconResId() {
            return iconResId;
        }

        public Class getFunctionClass() {
            return functionClass;
        }

        public String getKey() {
            return key;
        }

        public int getTextResId() {
            return textResId;
        }

        public int getValue() {
            return value;
        }

        public boolean isPremium() {
            return premium;
        }

        public boolean isFeatured() {
            return featured;
        }
        /**
         * Returns the key, so string conversion and concatenation show e.g. "airdisk" rather than
         * SERVICE_AIR_DISK.
         */
        @Override
        public String toString() {
            return getKey();
        }
    }

    /**
     * Scans the registry array in order and returns the first constant whose value equals the
     * argument, so registry order decides matches. For 0x80000 it returns SERVICE_EZCHANNEL,
     * because SERVICE_MESSAGES, which has the same value, is not registered. The result is null
     * when neither the registry nor SERVICE_WEB matches, e.g. 0x10, which belongs only to the
     * unregistered SERVICE_DLNA.
     */
    public static Service2 fromValue(int value) {
        Service2[] services = ServiceRegistry.getServices();
        for (int i = 0; i < services.length; i++)
        {
            if ( services[i].value == value ) {
                return services[i];
            }
        }
        // SERVICE_WEB is not in the registry but can still be looked up
        if ( Service2.SERVICE_WEB.value == value ) {
            return Service2.SERVICE_WEB;
        }
        return null;
    }

    /**
     * Returns the string stored by setServiceState; both methods use the same "service state" key
     * and TAG, so they must change together.
     */
    public static final String getServiceState(Context context) {
        return DeviceSupportChecker.readPreference(context,"service state", TAG);
    }

    /**
     * Unlike Service2.values(), this returns only the registered services in registry order, and
     * the array it returns is the registry's own field.
     */
    public static Service2[] values()
    {
        return ServiceRegistry.getServices();
    }

    /**
     * 0x800000 is bit 23. A mask parsed from "800000" or "FFFFFFFF" passes, and one parsed from
     * "7FFFFF" does not.
     */
    public static boolean supportsAirControl(DeviceInfo deviceInfo) {
        return (getServiceBitmask(deviceInfo) & 0x800000) == 0x800000;
    }

    /**
     * Returns -1 when the device reports neither key; otherwise it returns the hex string's low 32
     * bits.
     */
    public static int getServiceBitmask(DeviceInfo info) {
        String serviceValue;
        // A country-specific key takes priority, e.g. "mitenor.service.android.US"; the plain key
        // is the fallback.
        serviceValue = info.getParameter("mitenor.service.android." + Locale.getDefault().getCountry());
        if ( serviceValue == null ) {
            serviceValue = info.getParameter("mitenor.service.android");
        }
        if (serviceValue == null) {
            Log.e("ServiceBitmask", "Can not parse service!");
            return -1;
        }
        // Parsing as a long lets hex strings with the top bit set fit before the cast: "80000000"
        // becomes 2147483648 and then Integer.MIN_VALUE, the same value as SERVICE_WIFIAP. A
        // non-hex string throws NumberFormatException, which is not caught here.
        return (int)Long.parseLong(serviceValue, 16);
    }

    /**
     * Arguments are in a different order from readPreference: the value comes before the key and
     * the tag.
     */
    public static void setServiceState(Context c,String v){
        DeviceSupportChecker.writePreference(c,v,"service state", TAG);
    }
}
