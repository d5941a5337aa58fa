/*
 * Gathers device discovery from five finders: the Falcon finder and four KindDeviceFinder
 * instances. Each instance turns a Falcon projector entry into its family's DeviceInfo. search,
 * search(password) and stop are passed on to every finder in the order they were added. The
 * finders call the notify methods, which pass each added or removed device to a snapshot of the
 * registered listeners, so listeners may change during a notification.
 */
package com.teltetix.androidkit.mitenor;

import java.util.ArrayList;
import java.util.List;

import app.mitenor.api.FalconDeviceFinder;
import com.teltetix.androidkit.mitenor.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.mitenor.imp.bonjour.AnnouncedServiceInfo;
import com.teltetix.androidkit.mitenor.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.mitenor.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.falcon.Falcon;

/**
 * Finds the devices of every family: each family's finder reports to this one, which tells its
 * listeners of each device added or removed.
 */
public class DeviceFinder {

    public interface Listener {
        void onDeviceAdded(DeviceFinder finder, DeviceInfo deviceInfo);

        void onDeviceRemoved(DeviceFinder finder, DeviceInfo deviceInfo);
    }

    /**
     * The listener list is guarded by this object's lock through the synchronized methods below.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * The finders are filled only in the constructor and never changed, so the loops over them
     * need no lock.
     */
    private final List<DeviceFinderBase> finders = new ArrayList<>();

    /**
     * The constructor is package-private, so only code in this package can make a finder.
     */
    DeviceFinder() {
        finders.add(new FalconDeviceFinder(this));
        finders.add(new KindDeviceFinder(this, "androidrx", new KindDeviceFinder.Family() {
            @Override
            public DeviceInfo create(Falcon.ProjectorInfo info) {
                // AndroidRx, AirPlay and Google Cast entries are wrapped as announced services of
                // their mDNS type, carrying the projector's parameters; DLNA entries use the
                // projector info directly.
                return new AndroidRxInfo(new AnnouncedServiceInfo("_androidrx._tcp.local.", info, info.getParameters()));
            }
        }));
        finders.add(new KindDeviceFinder(this, "airplay", new KindDeviceFinder.Family() {
            @Override
            public DeviceInfo create(Falcon.ProjectorInfo info) {
                return new AirPlayDeviceInfo(new AnnouncedServiceInfo("_airplay._tcp.local.", info, info.getParameters()));
            }
        }));
        finders.add(new KindDeviceFinder(this, "googlecast", new KindDeviceFinder.Family() {
            @Override
            public DeviceInfo create(Falcon.ProjectorInfo info) {
                return new GoogleCastDeviceInfo(new AnnouncedServiceInfo("_googlecast._tcp.local.", info, info.getParameters()));
            }
        }));
        finders.add(new KindDeviceFinder(this, "dlna", new KindDeviceFinder.Family() {
            @Override
            public DeviceInfo create(Falcon.ProjectorInfo info) {
                return new DlnaDeviceInfo(info);
            }
        }));
    }

    public synchronized void addListener(Listener listener) {
        // Adding the same listener twice has no effect, so it is notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private synchronized List<Listener> listeners() {
        // Callers iterate over a copy made under the lock. The callbacks then run outside the
        // lock, and a listener that removes itself does not disturb the loop.
        return new ArrayList<>(listeners);
    }

    public void notifyListeneroOnDeviceAdded(DeviceInfo deviceInfo) {
        for (Listener listener : listeners()) {
            // These calls run on whichever thread the reporting finder calls from.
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
            // Each finder starts its own search; the results arrive later through the notify
            // methods.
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
