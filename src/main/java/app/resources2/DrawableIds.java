/*
 * Fixed integer constants named for icons, shared as static fields.
 */
package app.resources2;

public abstract class DrawableIds {
    public static final int iconHome =        2131231877;
    public static final int iconSearch =      2131231879;
    public static final int iconSettings =    2131231887;
    public static final int iconProfile =     2131231888;
}
