/*
 * Passes its builder straight to the parent class and adds no behaviour of its own; all sending is
 * done by the parent.
 */
package rxapi;

import com.teltetix.androidkit.mitenor.DisplayApiBuilder;

import app.mitenor.MiteNorDisplayApi;

/**
 * The DisplayApi of an Android receiver (AndroidRxInfo): JPEG pictures over a session to its
 * address, as MiteNorDisplayApi sends them.
 */
public class RxDisplayApi extends MiteNorDisplayApi {
    public RxDisplayApi(DisplayApiBuilder builder) {
        super(builder);
    }
}
