/*
 * Holds one fixed integer constant, named for the default theme.
 */
package app.resources2;

public abstract class ThemeIds {
    public static final int themeDefault =    2131034118;
}
