/*
 * Stores and reads the OAuth2 token of one data source in the shared auth cache. When no auth
 * cache was available at construction, put does nothing and get returns null.
 */
package de.brilaro.android.sourcemanager.TokenCaches;

import androidx.annotation.Nullable;

import de.brilaro.android.sourcemanager.AuthCacheProvider;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

public class TokenCacheOAuth2 extends TokenCache<DSAuthenticationOAuth2.Token> {

    public TokenCacheOAuth2(AuthCacheProvider acp, DataSource ds) {
        super(acp, ds);
    }

    @Override public void put(@Nullable DSAuthenticationOAuth2.Token s) {
        // A missing cache makes put a no-op, including the removal done through put(null).
        if (authCache != null) {
            authCache.putAuthenticationOAuth2(ds, s);
        }
    }

    @Nullable @Override public DSAuthenticationOAuth2.Token get() {
        if (authCache != null) {
            return authCache.getAuthenticationOAuth2(ds);
        } else return null;
    }
}
