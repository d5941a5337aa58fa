/*
 * The callbacks for the two system keys.
 */
package callback;

/**
 * What HomeWatcher tells: the home key, or the recent-apps key, was pressed.
 */
public interface HomeKeyListener {
    void onHomePressed();

    void onRecentAppsPressed();
}
