package flags;

/**
 * Stand-in for the floating window library's window flags (not served): the bits that the app's
 * windows add to StandOutWindow.p; the stand-in window draws no decorations, so it reads none.
 */
public final class WindowFlags {
    public static final int PLAYER_WINDOW_FLAG = 1;
    public static final int FLAG_ALERT_PRIMARY = 1 << 1;
    public static final int FLAG_ALERT_SECONDARY = 1 << 2;

    private WindowFlags() {
    }
}
