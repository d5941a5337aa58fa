/*
 * Callbacks that report a CameraInfo added, or updated under a macaddr string, and a disconnect.
 */
package app.events;

import model.CameraInfo;

public interface ItemListener {
	void onItemUpdated(String macaddr, CameraInfo cameraInfo);
	void onDisconnect3();
	void onItemAdded(CameraInfo cameraInfo);
}
