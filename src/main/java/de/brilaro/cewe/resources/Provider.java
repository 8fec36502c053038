/*
 * Lifecycle contract for a component that owns database tables. onCreate hands it the
 * configuration and a JDBC connection source, the three database methods create, drop or update
 * its tables, and onDestroy ends its use.
 */
package de.brilaro.cewe.resources;

import de.brilaro.core.collections.TypedMap;

import com.j256.ormlite.jdbc.JdbcConnectionSource;

import java.sql.SQLException;

/**
 * A provider with its own tables in the resource database: created with the configuration and
 * the database, it can create, drop and update its tables from update data of type T.
 */
public interface Provider<T> {
    void onCreate(TypedMap config, JdbcConnectionSource source) throws SQLException;

    void databaseInit() throws SQLException;

    void databaseDrop() throws SQLException;

    /**
     * The only lifecycle method that may throw any Exception rather than just SQLException.
     */
    void databaseUpdate(T update) throws Exception;

    void onDestroy() throws SQLException;
}
