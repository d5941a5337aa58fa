package com.teltetix.androidkit.mitenor;

/**
 * The finder of one device family; it reports what it finds to the DeviceFinder.
 */
public abstract class DeviceFinderBase {
    private final DeviceFinder deviceFinder;

    protected DeviceFinderBase(DeviceFinder deviceFinder) {
        this.deviceFinder = deviceFinder;
    }

    public DeviceFinder getDeviceFinder() {
        return deviceFinder;
    }

    public abstract void search();

    public abstract void search(String password);

    public abstract void stop();
}
