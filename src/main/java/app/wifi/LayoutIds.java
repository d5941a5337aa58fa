/*
 * Exposes two integer constants, primaryLayout and secondaryLayout, each set once in a static
 * initializer.
 */
package app.wifi;

public abstract class LayoutIds {
    public static final int primaryLayout;

    public static final int secondaryLayout;

    static {
        primaryLayout = 2131493174;
        secondaryLayout = 2131493175;
    }
}
