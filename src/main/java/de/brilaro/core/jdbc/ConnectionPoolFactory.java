/*
 * Maps a pool type to a pool implementation; the only type builds the simple pool from the URL
 * alone.
 */
package de.brilaro.core.jdbc;

import de.brilaro.core.jdbc.simplepool.ConnectionPoolSimple;

/**
 * Creates connection pools.
 */
public final class ConnectionPoolFactory {

    public enum PoolType {
        /** {@link ConnectionPoolSimple} */
        SIMPLE
    }

    private ConnectionPoolFactory() {
    }

    public static ConnectionPool create(String url, PoolType type) {
        switch (type) {
            case SIMPLE:
                return new ConnectionPoolSimple(url);
            default:
                // A null type never reaches this line, because switching on a null enum throws
                // NullPointerException.
                throw new IllegalArgumentException("unknown pool type " + type);
        }
    }
}
