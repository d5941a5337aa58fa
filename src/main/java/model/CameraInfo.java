package model;

/**
 * A network camera found on the Wi-Fi (ONVIF): its name, address, maker and model, and the
 * account that opens it. Saved cameras keep it as JSON (with Gson).
 */
public class CameraInfo {
    private String name;
    private String ip;
    private String manufacturer;
    private String model;
    private String username;
    private String password;

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
