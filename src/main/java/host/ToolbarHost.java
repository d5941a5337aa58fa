package host;

/**
 * A set-up screen that sets the toolbar of the screen that holds it up itself.
 */
public interface ToolbarHost {
    void setupToolbar();
}
