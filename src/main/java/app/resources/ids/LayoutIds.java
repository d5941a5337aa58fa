/*
 * Holds two fixed layout resource identifiers, assigned once in a static initializer.
 */
package app.resources.ids;

public abstract class LayoutIds {
    public static final int dialogLayoutId;
    public static final int itemLayoutId;

    static {
        dialogLayoutId = 2131492984;
        itemLayoutId = 2131493180;
    }
}
