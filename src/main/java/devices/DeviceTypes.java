/*
 * Holds the catalogue names as string constants only; the private constructor keeps the class from
 * ever being instantiated.
 */
package devices;

/**
 * The kinds of device that keep their own DLNA app catalogue; each name is also the preference
 * file and key that the catalogue is cached under.
 */
public final class DeviceTypes {
    public static final String DEFAULT = "dlna_support_list";
    public static final String MITENOR_MUSIC = "dlna_support_list_mitenor_music";

    private DeviceTypes() {
    }
}
