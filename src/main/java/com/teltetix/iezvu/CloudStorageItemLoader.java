/*
 * Adds the optional cloud storage entry to the front of the cloud storage list. The entry appears
 * only when OptionalCloudStorageProvider reports it available. It is built as a CloudAppItem with
 * a label, package name and icon, each taken from the fragment's resources. The caller is expected
 * to call load before adding the installed apps, so the order of the list follows the order of the
 * calls.
 */
package com.teltetix.iezvu;

import com.teltetix.iezvu.function.servicefunc.OptionalCloudStorageProvider;
import com.teltetix.mitenor.R;

import java.util.List;

/**
 * The entries of the optional cloud storage for the cloud storage list, which come before the
 * installed apps: Dropbox, where the build carries it.
 */
final class CloudStorageItemLoader {
    private CloudStorageItemLoader() {
    }

    /**
     * The list is raw, so any object can be added; the fragment must cast the entries back to
     * CloudAppItem.
     */
    static void load(CloudStorageListDialogFragment fragment, List items) {
        // When the provider is unavailable nothing is added and the list is left as given.
        if (OptionalCloudStorageProvider.isAvailable()) {
            CloudStorageListDialogFragment.CloudAppItem item = new CloudStorageListDialogFragment.CloudAppItem();
            item.label = fragment.getString(R.string.listitem_content_dropbox);
            item.packageName = OptionalCloudStorageProvider.PACKAGE_NAME;
            item.icon = fragment.getResources().getDrawable(R.drawable.dropbox_icon);
            items.add(item);
        }
    }
}
