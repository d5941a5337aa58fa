/*
 * Reports the current playback state as a ServiceBitmask.Service2 value.
 */
package app.plugin;

import app.service.ServiceBitmask;

public interface StateProvider {
    ServiceBitmask.Service2 getPlaybackState();
}
