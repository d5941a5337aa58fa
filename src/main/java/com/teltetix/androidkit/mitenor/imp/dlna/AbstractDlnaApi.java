/*
 * Gives each DLNA API a DlnaConnection to its device while it is connected. connect takes the
 * connection from a private reference-counted cache keyed by the device's IP address, whose create
 * and destroy hooks open and close it, and disconnect hands it back. parseTime is a shared helper
 * that turns clock strings into whole seconds.
 */
package com.teltetix.androidkit.mitenor.imp.dlna;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ApiBuilder;
import com.teltetix.androidkit.mitenor.TrackableApi;

import java.net.InetAddress;

import app.cache.RefCountedCache;
import dlna.DlnaConnection;

/**
 * Base for DLNA APIs, each of which holds a connection to its device's address only between connect
 * and disconnect.
 */
public abstract class AbstractDlnaApi extends TrackableApi implements Api {
    protected DlnaConnection connection;
    private ConnectionProvider connectionProvider = new ConnectionProvider();

    // Keeps one connection per device IP address, counted over this API's connects
    private class ConnectionProvider extends RefCountedCache<InetAddress, DlnaConnection, ApiBuilder> {
        @Override
        protected void destroy(DlnaConnection object, ApiBuilder key) {
            closeConnection(object, key);
        }

        @Override
        protected DlnaConnection create(ApiBuilder key) {
            // The builder's device must be a DlnaDeviceInfo, otherwise this cast throws
            // ClassCastException.
            DlnaDeviceInfo deviceInfo = (DlnaDeviceInfo) key.getDevice();
            DlnaConnection connection = new DlnaConnection(deviceInfo);
            // The connection is connected before it is returned, so callers get it ready to use.
            connection.connect();
            return connection;
        }

        @Override
        protected InetAddress keyOf(ApiBuilder key) {
            return key.getDevice().getIpAddress();
        }

        protected void closeConnection(DlnaConnection object, ApiBuilder key) {
            object.disconnect();
        }
    }

    private ApiBuilder apiBuilder;
    public AbstractDlnaApi(ApiBuilder apiBuilder) {
        super(apiBuilder);
        this.apiBuilder = apiBuilder;
    }

    // Converts "h:m:s" style time to seconds
    protected static int parseTime(String time) {
    	String[] tokens = time.split(":");
    	int res = 0;
    	for (int i = 0; i < tokens.length; i++) {
    		// Each token shifts the total up by a factor of 60, so "01:02:03.5" gives 1, then 62,
    		// then 3723. Fractions are dropped per token, and an empty token throws
    		// NumberFormatException.
    		res = res * 60 + (int) Double.parseDouble(tokens[i]);
    	}
    	return res;
    }

    @Override
    public void connect() {
        this.connection = connectionProvider.acquire(apiBuilder);
        super.connect();
    }

    @Override
    public void disconnect() {
        connectionProvider.release(this.connection, apiBuilder);
        // The field is cleared after release so this API stops holding a connection the cache may
        // have closed.
        this.connection = null;
        super.disconnect();
    }
}
