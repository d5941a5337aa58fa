/*
 * Holds resource ids as int constants; the class is abstract and has no instances.
 */
package app.wifi;

import com.teltetix.mitenor.R;

/**
 * The QR screen's default texts and picture; each text takes the device network's name.
 */
public abstract class DefaultConfig {
    /**
     * The title points at the join-failed string resource.
     */
    public static final int title = R.string.qr_join_failed;
    public static final int successMessage = R.string.qr_connected;
    public static final int connectingMessage = R.string.qr_connecting;
    public static final int buttonText = R.string.qr_button_next;
    public static final int primaryImage = R.drawable.wifi_connected;
}
