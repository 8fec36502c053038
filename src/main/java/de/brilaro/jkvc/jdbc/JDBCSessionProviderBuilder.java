/*
 * Collects the URL, table name and byte capacity through chained setters, then on register creates
 * the provider and installs it for the unit. The table defaults to kvstore and the capacity to 0.
 */
package de.brilaro.jkvc.jdbc;

import java.io.File;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

/**
 * Configures a {@link JDBCSessionProvider}.
 */
public class JDBCSessionProviderBuilder implements SessionProviderBuilder {

    private String mUrl;
    private String mTable = "kvstore";
    private long mCapacity;

    /**
     * Uses an H2 database in the file (H2 adds its own file ending).
     */
    public JDBCSessionProviderBuilder configureH2(File file) {
        // E.g. the file /data/cache gives jdbc:h2:/data/cache.
        mUrl = "jdbc:h2:" + file.getAbsolutePath();
        return this;
    }

    public JDBCSessionProviderBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }

    public JDBCSessionProviderBuilder setTable(String table) {
        mTable = table;
        return this;
    }

    /**
     * The number of bytes after which the least recently used rows are removed; 0 for no limit.
     */
    public JDBCSessionProviderBuilder setCapacity(long bytes) {
        mCapacity = bytes;
        return this;
    }

    @Override
    public SessionProvider register(String unit) throws KVCException {
        // Without a URL there is nothing to connect to, so register fails before anything is
        // registered.
        if (mUrl == null) {
            throw new KVCException("you must configure the database");
        }
        JDBCSessionProvider provider = new JDBCSessionProvider(mUrl, mTable, mCapacity);
        // An earlier provider of the same unit is replaced, not closed.
        SessionManager.registerSessionProvider(provider, unit);
        return provider;
    }
}
