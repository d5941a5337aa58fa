package com.teltetix.androidkit.mitenor.imp.androidrx;

import com.teltetix.androidkit.mitenor.DeviceFinder;
import com.teltetix.androidkit.mitenor.DeviceFinderBase;
import com.teltetix.androidkit.mitenor.imp.bonjour.AnnouncedServiceInfo;
import com.teltetix.falcon.Falcon;

/**
 * Finds Android receivers: they answer the search of kind "androidrx", and each is reported as an
 * AndroidRxInfo made from its service record.
 */
public class AndroidRxDeviceFinder extends DeviceFinderBase {
    private static final String SERVICE_TYPE = "_androidrx._tcp.local.";
    private final Falcon falcon = Falcon.forKind("androidrx");

    public AndroidRxDeviceFinder(DeviceFinder deviceFinder) {
        super(deviceFinder);
        falcon.addProjectorListener(new Falcon.ProjectorListener() {
            @Override
            public void onProjectorAdded(Falcon falcon, Falcon.ProjectorInfo info) {
                getDeviceFinder().notifyListeneroOnDeviceAdded(receiver(info));
            }

            @Override
            public void onProjectorRemoved(Falcon falcon, Falcon.ProjectorInfo info) {
                getDeviceFinder().notifyListeneroOnDeviceRemoved(receiver(info));
            }
        });
    }

    private static AndroidRxInfo receiver(Falcon.ProjectorInfo info) {
        return new AndroidRxInfo(new AnnouncedServiceInfo(SERVICE_TYPE, info, info.getParameters()));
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
