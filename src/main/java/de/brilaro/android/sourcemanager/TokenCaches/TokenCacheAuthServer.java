/*
 * Stores and reads the authentication-server token of one data source in the shared auth cache.
 * When no auth cache was available at construction, put does nothing and get returns null.
 */
package de.brilaro.android.sourcemanager.TokenCaches;

import androidx.annotation.Nullable;

import de.brilaro.android.sourcemanager.AuthCacheProvider;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationServer;

public class TokenCacheAuthServer extends TokenCache<DSAuthenticationServer.AuthDataServerToken> {

    public TokenCacheAuthServer(AuthCacheProvider acp, DataSource ds) {
        super(acp, ds);
    }

    @Override public void put(@Nullable DSAuthenticationServer.AuthDataServerToken s) {
        // A missing cache makes put a no-op, including the removal done through put(null).
        if (authCache != null) {
            authCache.putAuthenticationServer(ds, s);
        }
    }

    @Nullable @Override public DSAuthenticationServer.AuthDataServerToken get() {
        if (authCache != null) {
            return authCache.getAuthenticationServer(ds);
        } else return null;
    }
}
