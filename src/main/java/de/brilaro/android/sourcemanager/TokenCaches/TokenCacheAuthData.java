/*
 * Stores and reads the auth-data token of one data source in the shared auth cache. When no auth
 * cache was available at construction, put does nothing and get returns null.
 */
package de.brilaro.android.sourcemanager.TokenCaches;

import androidx.annotation.Nullable;

import de.brilaro.android.sourcemanager.AuthCacheProvider;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationToken;

public class TokenCacheAuthData extends TokenCache<DSAuthenticationToken.AuthDataToken> {

    public TokenCacheAuthData(AuthCacheProvider acp, DataSource ds) {
        super(acp, ds);
    }

    @Override public void put(@Nullable DSAuthenticationToken.AuthDataToken s) {
        // A missing cache makes put a no-op, including the removal done through put(null).
        if (authCache != null) {
            authCache.putAuthenticationAuthDataToken(ds, s);
        }

    }

    @Nullable @Override public DSAuthenticationToken.AuthDataToken get() {
        if (authCache != null) {
            return authCache.getAuthenticationAuthDataToken(ds);
        } else return null;
    }

}
