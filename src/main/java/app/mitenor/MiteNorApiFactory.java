/*
 * Supplies ProjectorClients to the cache, one per device IP address: keyOf maps a builder to its
 * device's address, create builds a client from that builder's context, and destroy closes the
 * client through startClient.
 */
package app.mitenor;

import app.cache.RefCountedCache;

import com.teltetix.androidkit.mitenor.ApiBuilder;

import java.net.InetAddress;

import app.projector.ProjectorClient;

public class MiteNorApiFactory extends RefCountedCache {
    @Override
    protected void destroy(Object client, ApiBuilder key) {
        startClient((ProjectorClient) client, key);
    }

    @Override
    protected ProjectorClient create(ApiBuilder key) {
        ProjectorClient client = new ProjectorClient(key.getContext(), key.getDevice().getIpAddress());
        return client;
    }

    @Override
    protected InetAddress keyOf(ApiBuilder key) {
        return key.getDevice().getIpAddress();
    }

    protected void startClient(ProjectorClient client, ApiBuilder builder) {
        client.close();
    }
}
