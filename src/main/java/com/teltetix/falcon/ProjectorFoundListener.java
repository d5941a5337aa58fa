/*
 * Declares the callback that receives each projector found by a search, with its device info.
 */
package com.teltetix.falcon;

/**
 * Told of each answer to the search, a device already known included, on the main thread.
 */
public interface ProjectorFoundListener {
    void onProjectorFound(Falcon falcon, Falcon.ProjectorInfo projectorInfo);
}
