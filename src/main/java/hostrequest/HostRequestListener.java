package hostrequest;

/**
 * The host's answer to another phone that asks to display: allow, deny, or allow it the full
 * screen.
 */
public interface HostRequestListener {
    void onAllow();

    void onDeny();

    void onFullscreen();
}
