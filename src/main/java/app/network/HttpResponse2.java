/*
 * Read-only view of an HTTP result: its body text and header map.
 */
package app.network;

import java.util.Map;

public interface HttpResponse2 {
    public Map getHeaders();

    public String getData();
}
