/*
 * Describes a pool that hands out connections to the database named by getURL, with dispose
 * closing all of them.
 */
package de.brilaro.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out JDBC connections; closing a handed out connection returns it to the pool.
 */
public interface ConnectionPool {

    String getURL();

    Connection getConnection() throws SQLException;

    /**
     * Closes every connection the pool ever opened.
     */
    void dispose();
}
