/*
 * Adapts the Falcon projector discovery singleton to the DeviceFinder API. The constructor
 * registers a listener on Falcon that wraps each added or removed projector in a PigeonDeviceInfo
 * and notifies the wrapped finder. It notifies without any check when no filter has been added;
 * otherwise only when a CompositeFilter built from the added filters accepts the projector. search
 * and stop start and stop Falcon's search. getDevices wraps Falcon's current projector list.
 */
package app.mitenor.api;

import com.teltetix.androidkit.mitenor.DeviceFinder;
import com.teltetix.androidkit.mitenor.DeviceFinderBase;
import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.Falcon.ProjectorInfo;

import java.util.ArrayList;
import java.util.List;

import app.filter.CompositeFilter;
import app.service.ProjectorFilter;

public class FalconDeviceFinder extends DeviceFinderBase {

    public FalconDeviceFinder(DeviceFinder deviceFinder) {
        super(deviceFinder);
        Falcon.getInstance().addProjectorListener(new Falcon.ProjectorListener() {

            @Override
            public void onProjectorAdded(Falcon falcon, ProjectorInfo projectorInfo) {
                if (filters.size() == 0) {
                    FalconDeviceFinder.this.getDeviceFinder().notifyListeneroOnDeviceAdded(new PigeonDeviceInfo(projectorInfo));
                } else {
                    // The composite is rebuilt on every event, so a filter added after
                    // construction takes effect from the next event.
                    CompositeFilter criteria = new CompositeFilter();
                    for (ProjectorFilter filter : (List<ProjectorFilter>) filters) {
                        criteria.add(filter);
                    }
                    if (criteria.accept(projectorInfo)) {
                        FalconDeviceFinder.this.getDeviceFinder().notifyListeneroOnDeviceAdded(new PigeonDeviceInfo(projectorInfo));
                    }
                }
            }

            @Override
            public void onProjectorRemoved(Falcon falcon, ProjectorInfo projectorInfo) {
                // Removals go through the same filter check, so a projector the filters reject is
                // not reported as removed either.
                if (filters.size() == 0) {
                    FalconDeviceFinder.this.getDeviceFinder().notifyListeneroOnDeviceRemoved(new PigeonDeviceInfo(projectorInfo));
                } else {
                    CompositeFilter criteria = new CompositeFilter();
                    for (ProjectorFilter filter : (List<ProjectorFilter>) filters) {
                        criteria.add(filter);
                    }
                    if (criteria.accept(projectorInfo)) {
                        FalconDeviceFinder.this.getDeviceFinder().notifyListeneroOnDeviceRemoved(new PigeonDeviceInfo(projectorInfo));
                    }
                }
            }
        });
    }

    /**
     * Holds ProjectorFilter objects; the callbacks cast this raw list to List<ProjectorFilter>
     * when iterating it.
     */
    public List filters = new ArrayList();

    public void addFilter(ProjectorFilter filter){
        filters.add(filter);
    }

    public List getDevices() {
        List devices = new ArrayList<>();
        // The cast needs getProjectors to return an ArrayList. Unlike the listener, this method
        // applies no filters.
        ArrayList<ProjectorInfo> deviceInfos = (ArrayList<ProjectorInfo>) Falcon.getInstance().getProjectors();
        for (ProjectorInfo info : deviceInfos){
            devices.add(new PigeonDeviceInfo(info));
        }
        return devices;
    }

    @Override
    public void search() {
        Falcon.getInstance().startSearch();
    }

    @Override
    public void stop() {
        Falcon.getInstance().stopSearch();
    }

    @Override
    public void search(String password) {
        Falcon.getInstance().startSearch(password);
    }
}
