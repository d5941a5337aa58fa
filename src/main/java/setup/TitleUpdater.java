/*
 * A single call with no arguments; each screen supplies its own title.
 */
package setup;

/**
 * A set-up screen that puts its own title into the toolbar.
 */
public interface TitleUpdater {
    void updateTitle();
}
