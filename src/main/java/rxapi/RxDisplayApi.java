package rxapi;

import com.teltetix.androidkit.mitenor.DisplayApi;
import com.teltetix.androidkit.mitenor.DisplayApiBuilder;

/**
 * The DisplayApi of an Android receiver (AndroidRxInfo).
 */
public class RxDisplayApi extends DisplayApi {
    public RxDisplayApi(DisplayApiBuilder builder) {
    }
}
