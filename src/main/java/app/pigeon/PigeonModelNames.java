/*
 * Reads the device's "model" parameter and falls back to the fixed name "mitenor" when that
 * parameter is missing or empty.
 */
package app.pigeon;

import com.teltetix.androidkit.mitenor.imp.ezdisplay.PigeonDeviceInfo;

/**
 * The model name of one of the app's own devices, as it announces it ("model"), for reports.
 */
public final class PigeonModelNames {
    private PigeonModelNames() {
    }

    public static String getModelName(PigeonDeviceInfo device) {
        String model = device.getParameter("model");
        return model == null || model.isEmpty() ? "mitenor" : model;
    }
}
