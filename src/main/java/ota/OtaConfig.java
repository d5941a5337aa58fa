package ota;

/**
 * What a device tells of its firmware's origin (its OTA configuration), read from its JSON.
 */
public class OtaConfig {
    private String vendor;

    public String getVendor() {
        return vendor;
    }
}
