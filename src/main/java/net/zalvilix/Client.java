/*
 * Closeable client that exposes its transport and connection.
 */
package net.zalvilix;

import request.Connection;
import request.Transport;

public interface Client extends AutoCloseable {

    Transport getTransport();

    Connection getConnection();

}
