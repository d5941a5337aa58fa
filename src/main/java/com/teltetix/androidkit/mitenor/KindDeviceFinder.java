/*
 * Binds one Falcon search of the given kind to the shared DeviceFinder. The Family turns each
 * projector that the search adds or removes into a DeviceInfo, which is passed on as an added or
 * removed device. search and stop only start and stop that one search.
 */
package com.teltetix.androidkit.mitenor;

import com.teltetix.falcon.Falcon;

/**
 * Finds the devices of one other family (Android receivers, AirPlay, DLNA, ...): they answer the
 * search of the family's kind, and each is reported as the family's DeviceInfo.
 */
public class KindDeviceFinder extends DeviceFinderBase {

    public interface Family {
        DeviceInfo create(Falcon.ProjectorInfo info);
    }

    private final Falcon falcon;

    public KindDeviceFinder(DeviceFinder deviceFinder, String kind, final Family family) {
        super(deviceFinder);
        falcon = Falcon.forKind(kind);
        falcon.addProjectorListener(new Falcon.ProjectorListener() {
            @Override
            public void onProjectorAdded(Falcon falcon, Falcon.ProjectorInfo info) {
                getDeviceFinder().notifyListeneroOnDeviceAdded(family.create(info));
            }

            @Override
            public void onProjectorRemoved(Falcon falcon, Falcon.ProjectorInfo info) {
                // The removed device is rebuilt from the ProjectorInfo by the same Family, not
                // looked up among earlier ones.
                getDeviceFinder().notifyListeneroOnDeviceRemoved(family.create(info));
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
