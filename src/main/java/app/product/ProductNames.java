/*
 * Holds string constants for product keys and app names, all assigned in the static initializer,
 * plus KEY_MAP, which maps a product key to its app name. Looking up a key that is not in the map
 * returns null.
 */
package app.product;

import java.util.HashMap;

public abstract class ProductNames {
    /**
     * These fields are not final. The map keeps the values set at class initialization, so
     * reassigning a field later leaves KEY_MAP unchanged.
     */
    public static String PROJECTOR_APP;
    public static String WIRE_APP;
    public static String BRAND;
    public static String CHROMECAST;
    public static String DEMO;
    public static String PRO;
    public static String OFFLINE;
    public static String ANDROID;
    public static String MUSIC_APP;
    public static String CAR_APP;
    public static String LITE_APP;
    public static String TV_APP;
    public static String BOX_APP;
    public static String DONGLE_APP;
    public static String MUSIC;
    public static String CAR;
    public static String LITE;
    public static String TV;
    public static String BOX;
    public static String DONGLE;
    public static String PROJECTOR;
    public static String WIRE;
    public static String BRAND_ALT;
    public static String CHROMECAST_ALT;
    public static String DEMO_ALT;
    public static String PRO_ALT;
    public static String OFFLINE_ALT;
    public static String ANDROID_ALT;

    public static final HashMap KEY_MAP;

    static {
        // Every field must be assigned before the map is filled below; a put that ran earlier
        // would store a null key or value.
        PROJECTOR_APP = "ezcastpro";
        WIRE_APP = "ezcastwire";
        BRAND = "mitenor";
        CHROMECAST = "chromecast";
        DEMO = "demo";
        PRO = "ezcastpro";
        OFFLINE = "offline";
        ANDROID = "android";
        MUSIC = "music";
        CAR = "car";
        LITE = "lite";
        TV = "tv";
        BOX = "box";
        DONGLE = "dongle";
        PROJECTOR = "projector";
        WIRE = "wire";
        BRAND_ALT = "mitenor";
        CHROMECAST_ALT = "chromecast";
        DEMO_ALT = "demo";
        PRO_ALT = "ezcastpro";
        OFFLINE_ALT = "offline";
        ANDROID_ALT = "android";
        MUSIC_APP = "ezcastmusic";
        CAR_APP = "ezcastcar";
        LITE_APP = "ezcastlite";
        TV_APP = "ezcastpro";
        BOX_APP = "ezcastpro";
        DONGLE_APP = "ezcastpro";

        // Maps each product key to its app name.
        KEY_MAP = new HashMap();
        // The first six entries map a key to an equal string, because each _ALT field, and PRO_ALT
        // for PRO, holds the same text as its key. For example, looking up the BRAND value returns
        // that same value.
        KEY_MAP.put(BRAND, BRAND_ALT);
        KEY_MAP.put(CHROMECAST, CHROMECAST_ALT);
        KEY_MAP.put(DEMO, DEMO_ALT);
        KEY_MAP.put(PRO, PRO_ALT);
        KEY_MAP.put(OFFLINE, OFFLINE_ALT);
        KEY_MAP.put(ANDROID, ANDROID_ALT);
        KEY_MAP.put(MUSIC, MUSIC_APP);
        KEY_MAP.put(CAR, CAR_APP);
        KEY_MAP.put(LITE, LITE_APP);
        // TV, BOX, DONGLE and PROJECTOR all resolve to the same string that PRO holds, so four
        // keys share one app name.
        KEY_MAP.put(TV, TV_APP);
        KEY_MAP.put(BOX, BOX_APP);
        KEY_MAP.put(DONGLE, DONGLE_APP);
        KEY_MAP.put(PROJECTOR, PROJECTOR_APP);
        KEY_MAP.put(WIRE, WIRE_APP);
    }

}
