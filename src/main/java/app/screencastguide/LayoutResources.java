/*
 * Exposes the layout resource ids of the guide's three pages as int constants, one per page in
 * order.
 */
package app.screencastguide;

import com.teltetix.mitenor.R;

/**
 * The screen-cast guide's page layouts.
 */
public abstract class LayoutResources {
    public static final int layoutGuidePageOne = R.layout.screencast_guide_page_one;
    public static final int layoutGuidePageTwo = R.layout.screencast_guide_page_two;
    public static final int layoutGuidePageThree = R.layout.screencast_guide_page_three;
}
