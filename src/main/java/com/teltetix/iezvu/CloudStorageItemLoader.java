package com.teltetix.iezvu;

import java.util.List;

/**
 * The entries of the optional cloud storage for the cloud storage list, which come before the
 * installed apps. This build carries no optional cloud storage, so it adds none.
 */
final class CloudStorageItemLoader {
    private CloudStorageItemLoader() {
    }

    static void load(CloudStorageListDialogFragment fragment, List items) {
    }
}
