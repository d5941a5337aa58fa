/*
 * Builds the demo page address from the server base URL, the given query and the demo device's
 * model parameter.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.net.Uri;

import com.teltetix.iezvu.demo.DemoDeviceInfo;

import account.MiteNorUrls;

/**
 * The pages of the maker's web service that the app opens for a device.
 */
public abstract class WebUrlHelper {

    /**
     * The demo device's page, asked with the query given.
     */
    public static String buildDemoUrl(Context context, DemoDeviceInfo demoDevice, String query) {
        String model = demoDevice.getParameter("model");
        // Only the model is encoded; the query is appended as given. For example, query "lang=en"
        // and model "A B" give the base URL followed by "/web/demo.php?lang=en&model=A%20B". A
        // null model ends the address with "model=".
        return MiteNorUrls.getServerBaseUrl(context) + "/web/demo.php?" + query + "&model=" + Uri.encode(model == null ? "" : model);
    }
}
