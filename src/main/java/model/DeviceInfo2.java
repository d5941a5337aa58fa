package model;

/**
 * What the maker's server tells of a device from its QR code: its type (wifi, wire, magicether,
 * projector, magiclink, other, no_vendor_dongle, not_supported_url or fake_dongle), name, vendor
 * and picture.
 */
public class DeviceInfo2 {
    private String type;
    private String name;
    private String vendor;
    private String imgurl;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getImgurl() {
        return imgurl;
    }
}
