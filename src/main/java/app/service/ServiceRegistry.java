/*
 * Holds the fixed, ordered subset of Service2 constants that the app lists.
 * ServiceBitmask.fromValue scans this array front to back, and ServiceBitmask.values returns it
 * directly. The order here therefore sets the iteration order and decides which constant wins when
 * two share a value. Constants left out, such as SERVICE_WEB, SERVICE_DLNA or SERVICE_MESSAGES,
 * are not listed here.
 */
package app.service;

/**
 * Registry of the services the app lists.
 */
public abstract class ServiceRegistry
{
    /**
     * The ordered list of services supported by the app.
     */
    private static final ServiceBitmask.Service2[] SERVICES = {
            ServiceBitmask.Service2.SERVICE_EZCHANNEL,
            ServiceBitmask.Service2.SERVICE_AD_AUTOPLAY,
            ServiceBitmask.Service2.SERVICE_AD_HASHTAG,
            ServiceBitmask.Service2.SERVICE_AD_PLAYLIST,
            ServiceBitmask.Service2.SERVICE_AD_VOICECONTROL,
            ServiceBitmask.Service2.SERVICE_MEDIA,
            ServiceBitmask.Service2.SERVICE_PHOTO,
            ServiceBitmask.Service2.SERVICE_VIDEO,
            ServiceBitmask.Service2.SERVICE_MUSIC,
            ServiceBitmask.Service2.SERVICE_CAMERA,
            ServiceBitmask.Service2.SERVICE_EZAIR,
            ServiceBitmask.Service2.SERVICE_MAP,
            ServiceBitmask.Service2.SERVICE_TV,
            ServiceBitmask.Service2.SERVICE_SPLIT_SCREEN,
            ServiceBitmask.Service2.SERVICE_AIR_CONTROL,
            ServiceBitmask.Service2.SERVICE_AIR_DISK,
            ServiceBitmask.Service2.SERVICE_AIR_SETUP,
            ServiceBitmask.Service2.SERVICE_AIR_VIEW,
            ServiceBitmask.Service2.SERVICE_AIRMIC,
            ServiceBitmask.Service2.SERVICE_MULTIROOM,
            ServiceBitmask.Service2.SERVICE_ADVANCED,
            ServiceBitmask.Service2.SERVICE_BOOKMARK,
            ServiceBitmask.Service2.SERVICE_AUDIO_IN,
            ServiceBitmask.Service2.SERVICE_SETTING,
            ServiceBitmask.Service2.SERVICE_SCREENCAST,
            ServiceBitmask.Service2.SERVICE_EZMIRROR,
            ServiceBitmask.Service2.SERVICE_EZMIRACAST,
            ServiceBitmask.Service2.SERVICE_WIFIAP,
            ServiceBitmask.Service2.SERVICE_NOTIFICATION_NEWS,
            ServiceBitmask.Service2.SERVICE_HELP,
            ServiceBitmask.Service2.SERVICE_PREFERENCE,
            ServiceBitmask.Service2.SERVICE_USBMIRROR,
            ServiceBitmask.Service2.SERVICE_THEME,
            ServiceBitmask.Service2.SERVICE_FW_OTA,
            ServiceBitmask.Service2.SERVICE_EZCHROMECAST
    };

    /**
     * @return the list of services the app supports.
     */
    public static ServiceBitmask.Service2[] getServices()
    {
        // Returns the array itself rather than a copy, so writing an element changes what
        // fromValue and every other caller see.
        return SERVICES;
    }

}
