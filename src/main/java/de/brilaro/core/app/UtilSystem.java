/*
 * Static helpers for machine facts and the clock.
 */
package de.brilaro.core.app;

/**
 * System facts.
 */
public final class UtilSystem {

    private UtilSystem() {
    }

    /**
     * How many network requests should run at the same time at most: twice the number of processors, at
     * least 4.
     */
    public static int getMaxSimultaneousNetworkRequests() {
        // With 1 processor this gives max(4, 2) = 4; with 8 processors it gives 16.
        return Math.max(4, Runtime.getRuntime().availableProcessors() * 2);
    }

    /**
     * The current time in milliseconds since the epoch.
     */
    public static long currentTimeStamp() {
        return System.currentTimeMillis();
    }
}
