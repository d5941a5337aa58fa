package model;

/**
 * A network camera found on the Wi-Fi (ONVIF): its name, address (host and port of its device
 * service), maker and model, the account that opens it and its stream's URI. Saved cameras keep it
 * as JSON (with Gson).
 */
public class CameraInfo {
    private String name;
    private String ip;
    private String manufacturer;
    private String model;
    private String username;
    private String password;
    private String streamUri;

    public CameraInfo(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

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

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getStreamUri() {
        return streamUri;
    }

    public void setStreamUri(String streamUri) {
        this.streamUri = streamUri;
    }
}
