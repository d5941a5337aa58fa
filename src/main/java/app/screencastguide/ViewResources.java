/*
 * Exposes the resource ids of the guide's app icon and app name views as constants.
 */
package app.screencastguide;

import com.teltetix.mitenor.R;

/**
 * The views of the screen-cast guide's pages that show the app.
 */
public abstract class ViewResources {
    public static final int appIconView = R.id.guide_app_icon;
    public static final int appNameText = R.id.guide_app_name;
}
