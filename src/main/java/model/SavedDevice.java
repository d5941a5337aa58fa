package model;

/**
 * A network camera that the user kept, under the name that the user gave it.
 */
public class SavedDevice {
    private String name;
    private final CameraInfo info;

    public SavedDevice(String name, CameraInfo info) {
        this.name = name;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CameraInfo getInfo() {
        return info;
    }
}
