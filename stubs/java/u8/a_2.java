package u8;

/**
 * Stand-in for the floating window library's window flags (not served), under the names that the
 * receiver window uses; the stand-in keeps them on the window (Window.f) and draws no decorations.
 */
public class a_2 {
    public static final int g = 1 << 1;
    public static final int h = 1 << 2;
    public static final int k = 1 << 3;
    public static final int l = 1 << 4;
    public static final int m = 1 << 5;
}
