/*
 * Asked about each device with its info; returning false leaves that device out.
 */
package com.teltetix.ezdisplay.activity;

import com.teltetix.falcon.Falcon;

/**
 * Which devices the device list shows.
 */
public interface ProjectorFilter {
    boolean isProjectorCompatible(Falcon.ProjectorInfo projectorInfo);
}
