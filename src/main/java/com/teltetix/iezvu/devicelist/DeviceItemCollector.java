/*
 * Starts each source with one shared internal listener. That listener checks every added item
 * against the filters on the source's thread. It then posts the items that pass, and every
 * removal, to the main looper, where the outside listener receives them. Sources and filters live
 * in copy-on-write lists, so they can change while a callback iterates over them. start and stop
 * drive all sources together, and release also forgets the sources and the outside listener.
 */
package com.teltetix.iezvu.devicelist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.iezvu.devicelist.item.BaseDeviceItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.devicelist.DeviceItemListener;
import devicefilter.DeviceItemFilter;

/**
 * Gathers the device list's items from its sources, drops those that a filter rejects, and hands
 * the rest to its listener on the main thread.
 */
public class DeviceItemCollector {

    /**
     * Something that finds items while it is started.
     */
    public interface Source {
        void start(DeviceItemListener listener);

        void stop();
    }

    private final Context context;
    private final List<Source> sources = new CopyOnWriteArrayList<>();
    private final List<DeviceItemFilter> filters = new CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper, so the outside listener runs on the UI thread whatever thread a
     * source reports from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DeviceItemListener listener;
    /**
     * Only guards stop, so a second stop does not stop the sources again; start does not check it.
     */
    private boolean started;

    private final DeviceItemListener sourceListener = new DeviceItemListener() {
        @Override
        public void onItemAdded(final BaseDeviceItem item) {
            // A single rejecting filter drops the item; with no filters every item passes.
            for (DeviceItemFilter filter : filters) {
                if (filter.rejects(context, item)) {
                    return;
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted task runs, not when it was queued, so events still
                    // queued when release clears the listener are dropped.
                    if (listener != null) {
                        listener.onItemAdded(item);
                    }
                }
            });
        }

        @Override
        public void onItemRemoved(final BaseDeviceItem item) {
            // Removals go through no filter; they are only moved to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onItemRemoved(item);
                    }
                }
            });
        }
    };

    public DeviceItemCollector(Context context) {
        // Keeps the application context rather than the caller's, so the collector holds no
        // reference to an activity.
        this.context = context.getApplicationContext();
    }

    public void setListener(DeviceItemListener listener) {
        this.listener = listener;
    }

    public void addSource(Source source) {
        sources.add(source);
    }

    /**
     * A source added with start false stays idle until the next start call.
     */
    public void addSourceAndStart(Source source, boolean start) {
        addSource(source);
        if (start) {
            source.start(sourceListener);
        }
    }

    public void removeSource(Source source) {
        // Only a source that was in the list gets stopped; removing an unknown source does
        // nothing.
        if (sources.remove(source)) {
            source.stop();
        }
    }

    /**
     * A filter of a kind already present is not added again.
     */
    public void addFilter(DeviceItemFilter filter) {
        // Compares exact classes, so a filter of a subclass of an existing filter's class is still
        // added.
        for (DeviceItemFilter f : filters) {
            if (f.getClass() == filter.getClass()) {
                return;
            }
        }
        filters.add(filter);
    }

    public void clearFilters() {
        filters.clear();
    }

    public void start() {
        started = true;
        for (Source source : sources) {
            source.start(sourceListener);
        }
    }

    public void stop() {
        if (started) {
            started = false;
            for (Source source : sources) {
                source.stop();
            }
        }
    }

    /**
     * After release there are no sources, so a later start does nothing until sources are added
     * again.
     */
    public void release() {
        stop();
        sources.clear();
        listener = null;
    }
}
