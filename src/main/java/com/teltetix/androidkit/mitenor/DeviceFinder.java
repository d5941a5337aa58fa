package com.teltetix.androidkit.mitenor;

import java.util.ArrayList;
import java.util.List;

import app.mitenor.api.FalconDeviceFinder;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.bonjour.AnnouncedDeviceFinder;

/**
 * Finds the devices of every family: each family's finder reports to this one, which tells its
 * listeners of each device added or removed.
 */
public class DeviceFinder {

    public interface Listener {
        void onDeviceAdded(DeviceFinder finder, DeviceInfo deviceInfo);

        void onDeviceRemoved(DeviceFinder finder, DeviceInfo deviceInfo);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final List<DeviceFinderBase> finders = new ArrayList<>();

    DeviceFinder() {
        finders.add(new FalconDeviceFinder(this));
        finders.add(new AnnouncedDeviceFinder(this, "androidrx", "_androidrx._tcp.local.", AndroidRxInfo::new));
        finders.add(new AnnouncedDeviceFinder(this, "airplay", "_airplay._tcp.local.", AirPlayDeviceInfo::new));
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized List<Listener> listeners() {
        return new ArrayList<>(listeners);
    }

    public void notifyListeneroOnDeviceAdded(DeviceInfo deviceInfo) {
        for (Listener listener : listeners()) {
            listener.onDeviceAdded(this, deviceInfo);
        }
    }

    public void notifyListeneroOnDeviceRemoved(DeviceInfo deviceInfo) {
        for (Listener listener : listeners()) {
            listener.onDeviceRemoved(this, deviceInfo);
        }
    }

    public void search() {
        for (DeviceFinderBase finder : finders) {
            finder.search();
        }
    }

    /**
     * Looks for the devices that answer to this passcode.
     */
    public void search(String password) {
        for (DeviceFinderBase finder : finders) {
            finder.search(password);
        }
    }

    public void stop() {
        for (DeviceFinderBase finder : finders) {
            finder.stop();
        }
    }
}
