package app.player2;

import com.teltetix.androidkit.mitenor.Api;

/**
 * Gives every MiteNor Api subclass no-op connect and disconnect, so subclasses override only what
 * they need.
 */
public abstract class BaseMiteNorApi implements Api {
    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }
}
