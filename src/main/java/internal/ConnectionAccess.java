/*
 * Declares helper operations over headers, connection specs, response builders and the connection
 * pool as abstract methods. They are reached through one static instance that another class has to
 * assign before use.
 */
package internal;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import http.Address;
import http.ConnectionPool;
import http.ConnectionSpec;
import http.Headers;
import http.Response;
import http.Route;

import connection.RealConnection;
import connection.RouteDatabase;
import connection.StreamAllocation;

public abstract class ConnectionAccess {
    /**
     * Null until assigned elsewhere; calling any method through it before then throws
     * NullPointerException.
     */
    public static ConnectionAccess instance;

    public abstract void addLenient(Headers.Builder builder, String line);

    public abstract void addLenientPair(Headers.Builder builder, String name, String value);

    public abstract void applyConnectionSpec(ConnectionSpec spec, SSLSocket socket, boolean isFallback);

    public abstract RealConnection get(ConnectionPool pool, Address address, StreamAllocation streamAllocation, Route route);

    public abstract int getCode(Response.Builder builder);

    public abstract Socket getDeduplicatedSocket(ConnectionPool pool, Address address, StreamAllocation streamAllocation);

    public abstract RouteDatabase getRouteDatabase(ConnectionPool pool);

    public abstract boolean isConnectionReusable(ConnectionPool pool, RealConnection connection);

    public abstract boolean isSameAddress(Address first, Address second);

    public abstract void put(ConnectionPool pool, RealConnection connection);
}
