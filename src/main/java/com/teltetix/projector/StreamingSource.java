/*
 * Base of what MediaStreamingProjector plays. Subclasses give a name and the URL that the device
 * fetches, while the projector stores the duration and reads the listener. Both fields are
 * volatile because they are set on one thread and read on another.
 */
package com.teltetix.projector;

import java.net.InetAddress;

/**
 * Media that the device plays: the URL that it fetches, and its duration in seconds once the
 * device reports it (-1 until then).
 */
public abstract class StreamingSource {
    private volatile MediaStreamingListener listener;
    volatile int duration = -1;

    public void setListener(MediaStreamingListener listener) {
        this.listener = listener;
    }

    MediaStreamingListener getListener() {
        return listener;
    }

    public int getDuration() {
        return duration;
    }

    public abstract String getName();

    /**
     * The URL that the device is to fetch; the phone is at the given address for it.
     */
    abstract String getUrl(InetAddress phone);
}
