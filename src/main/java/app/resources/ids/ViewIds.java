/*
 * Holds three fixed view resource identifiers for the list, main and title views, assigned once in
 * a static initializer.
 */
package app.resources.ids;

public abstract class ViewIds {
    public static final int listViewId;
    public static final int mainViewId;
    public static final int titleViewId;

    static {
        listViewId = 2131296802;
        mainViewId = 2131296728;
        titleViewId = 2131297393;
    }
}
