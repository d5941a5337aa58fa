/*
 * Holds two drawable ids as constants; the class has no instances.
 */
package app.wifi;

import com.teltetix.mitenor.R;

/**
 * The QR screen's status pictures: joining failed, and closing.
 */
public abstract class StatusCodes {
    public static final int failure = R.drawable.wifi_failed;
    public static final int close = R.drawable.ic_menu_close_clear_cancel;
}
