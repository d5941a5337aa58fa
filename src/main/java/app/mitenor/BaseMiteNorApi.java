/*
 * Links an API to a projector through a client borrowed from a factory keyed by the device's IP
 * address. connect acquires the client and registers a callback that passes connection failures to
 * the builder's connection manager, if one is set. disconnect releases the client and removes the
 * callback.
 */
package app.mitenor;

import com.teltetix.androidkit.mitenor.Api;
import com.teltetix.androidkit.mitenor.ApiBuilder;
import com.teltetix.androidkit.mitenor.TrackableApi;

import app.projector.ProjectorClient;

/**
 * Base for MiteNor-backed APIs; all instances aimed at the same device IP share one ProjectorClient
 * through a static ref-counted factory.
 */
public abstract class BaseMiteNorApi extends TrackableApi implements Api {
    private static MiteNorApiFactory factory = new MiteNorApiFactory();
    private ApiBuilder apiBuilder;

    private ProjectorClient client;

    private ProjectorClient.ConnectCallback connectListener;

    public BaseMiteNorApi(ApiBuilder builder) {
        super(builder);
        this.apiBuilder = builder;
    }

    @Override
    public void connect() {
        // connect and disconnect must alternate: a second connect would overwrite client and
        // listener without releasing the first.
        client = (ProjectorClient)factory.acquire(apiBuilder);
        connectListener = new ProjectorClient.ConnectCallback() {
            @Override
            public void onFailed(Exception e) {

                if (apiBuilder.getConnectionManager() != null)
                    apiBuilder.getConnectionManager().onConnectionFailed(BaseMiteNorApi.this, e);
            }
        };
        client.addConnectCallback(connectListener);
        super.connect();
    }

    @Override
    public void disconnect() {
        if (client != null) {
            factory.release(client, apiBuilder);
            client.removeConnectCallback(connectListener);
            client = null;
        }
        super.disconnect();
    }

    /**
     * Null before connect and after disconnect.
     */
    protected ProjectorClient getClient() {
        return client;
    }
}
