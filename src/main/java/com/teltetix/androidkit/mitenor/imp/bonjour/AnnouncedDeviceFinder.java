package com.teltetix.androidkit.mitenor.imp.bonjour;

import com.teltetix.androidkit.mitenor.DeviceFinder;
import com.teltetix.androidkit.mitenor.DeviceFinderBase;
import com.teltetix.androidkit.mitenor.DeviceInfo;
import com.teltetix.falcon.Falcon;

import javax.jmdns.ServiceInfo;

/**
 * Finds the devices of one family that is described by service records (Android receivers,
 * AirPlay, Google Cast): they answer the search of the family's kind, and each is reported as the
 * family's DeviceInfo made from its record.
 */
public class AnnouncedDeviceFinder extends DeviceFinderBase {

    public interface Family {
        DeviceInfo create(ServiceInfo serviceInfo);
    }

    private final Falcon falcon;

    public AnnouncedDeviceFinder(DeviceFinder deviceFinder, String kind, final String serviceType, final Family family) {
        super(deviceFinder);
        falcon = Falcon.forKind(kind);
        falcon.addProjectorListener(new Falcon.ProjectorListener() {
            @Override
            public void onProjectorAdded(Falcon falcon, Falcon.ProjectorInfo info) {
                getDeviceFinder().notifyListeneroOnDeviceAdded(family.create(new AnnouncedServiceInfo(serviceType, info, info.getParameters())));
            }

            @Override
            public void onProjectorRemoved(Falcon falcon, Falcon.ProjectorInfo info) {
                getDeviceFinder().notifyListeneroOnDeviceRemoved(family.create(new AnnouncedServiceInfo(serviceType, info, info.getParameters())));
            }
        });
    }

    @Override
    public void search() {
        falcon.startSearch();
    }

    @Override
    public void search(String password) {
        falcon.startSearch(password);
    }

    @Override
    public void stop() {
        falcon.stopSearch();
    }
}
