/*
 * Factory for polling services; the service it builds is an empty anonymous implementation.
 */
package de.brilaro.core.concurrent;

/**
 * Creates {@link PollingService}s.
 */
public final class PollingServices {

    private PollingServices() {
    }

    public static PollingService createPollingService() {
        return new PollingService() {
        };
    }
}
