/*
 * JDBC connection source that always passes H2 as the database type explicitly.
 */
package de.brilaro.cewe.resources;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.jdbc.db.H2DatabaseType;

import java.sql.SQLException;

/**
 * The ORMLite connection source of the resource database, fixed to the H2 database type instead
 * of guessing it from the URL.
 */
public class ORMLiteFixedJDBCConnectionSource extends JdbcConnectionSource {
    public ORMLiteFixedJDBCConnectionSource(String url) throws SQLException {
        // Any SQLException from the superclass constructor propagates unchanged to the caller.
        super(url, new H2DatabaseType());
    }
}
