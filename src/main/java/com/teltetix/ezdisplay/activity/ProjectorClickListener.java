/*
 * Receives a tap on a device in a list, together with the list fragment that it came from.
 */
package com.teltetix.ezdisplay.activity;

import com.teltetix.falcon.Falcon;

public interface ProjectorClickListener {
    void onProjectorSelected(MainListFragment fragment, Falcon.ProjectorInfo projectorInfo);
}
