/*
 * Entry point that returns a new ClientBuilder with default settings.
 */
package net.zalvilix;

public abstract class ClientFactory {

    public static ClientBuilder create() {
        return new ClientBuilder();
    }

}
