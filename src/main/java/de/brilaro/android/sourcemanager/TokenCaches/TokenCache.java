/*
 * Holds one kind of authentication token per data source, reading and writing it through the auth
 * cache fetched once in the constructor.
 */
package de.brilaro.android.sourcemanager.TokenCaches;

import de.brilaro.android.sourcemanager.AuthCacheProvider;

import javax.annotation.Nullable;

import std.datasource.DataSource;

public abstract class TokenCache<T> {
    protected DataSource ds;
    protected AuthCacheProvider.AuthCache authCache;

    protected TokenCache(AuthCacheProvider acp, DataSource ds) {
        authCache = acp.getAuthCache();
        this.ds = ds;
    }

    public abstract void put(@Nullable T s);

    @Nullable public abstract T get();

    /**
     * Removal is a put of null, so every subclass's put must accept null.
     */
    public void remove() {
        put(null);
    }
}
