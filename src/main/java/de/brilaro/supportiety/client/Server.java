/*
 * Immutable holder of a server URL, which toString also returns unchanged.
 */
package de.brilaro.supportiety.client;

/**
 * The address of a support ticket server.
 */
public class Server {

    private final String mUrl;

    public Server(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
