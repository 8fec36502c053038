/*
 * Immutable holder for the key string an application sends to identify itself.
 */
package de.brilaro.supportiety.client;

/**
 * The key an application identifies itself with at the ticket server.
 */
public class ApiKey {

    private final String mKey;

    public ApiKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
