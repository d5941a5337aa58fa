package model;

/**
 * The Bluetooth speaker or headset that a device plays its sound on, as the device reports it.
 */
public class BluetoothDeviceInfo {
    private String name;
    private String bd_addr;

    public String getName() {
        return name;
    }

    public String getBd_addr() {
        return bd_addr;
    }
}
