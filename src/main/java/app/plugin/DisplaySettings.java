/*
 * Boolean queries for which screen parts and menu items an implementer needs, plus its full-screen
 * and display defaults.
 */
package app.plugin;

public interface DisplaySettings {
    boolean needDisplay();
    boolean needActionBar();
    boolean needUrlBar();
    boolean needExitToMainButton();

    boolean needMenuItem();
    boolean needMenuItemFav();
    boolean needMenuItemMirror();
    boolean needMenuItemReload();

    boolean alwaysFullScreen();
    boolean defaultFullScreen();
    boolean defaultDisplay();
}
