/*
 * Reuses the parent listener's help page for the DLNA page's help button.
 */
package com.teltetix.iezvu;

/**
 * The DLNA page's help button: the same help page as the dashboard's.
 */
class DlnaHelpClickListener extends EzDisplayHelpClickListener {
    DlnaHelpClickListener(DlnaFragment fragment) {
        super(fragment);
    }
}
