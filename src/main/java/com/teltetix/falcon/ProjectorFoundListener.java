package com.teltetix.falcon;

/**
 * Told of each answer to the search, a device already known included.
 */
public interface ProjectorFoundListener {
    void onProjectorFound(Falcon falcon, Falcon.ProjectorInfo projectorInfo);
}
