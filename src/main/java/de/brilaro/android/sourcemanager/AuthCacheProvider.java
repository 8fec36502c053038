/*
 * Declares a store for three kinds of authentication data, keyed by DataSource: a server token, an
 * auth-data token and an OAuth2 token. It also declares a provider that may or may not offer such
 * a store.
 */
package de.brilaro.android.sourcemanager;

import javax.annotation.Nullable;

import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;

public interface AuthCacheProvider {

	public interface AuthCache {

		public void putAuthenticationServer(DataSource src, @Nullable DSAuthenticationServer.AuthDataServerToken auth);

		@Nullable
		public DSAuthenticationServer.AuthDataServerToken getAuthenticationServer(DataSource src);

        public void putAuthenticationAuthDataToken(DataSource src, @Nullable DSAuthenticationToken.AuthDataToken auth);

        @Nullable
        public DSAuthenticationToken.AuthDataToken getAuthenticationAuthDataToken(DataSource src);

        public void putAuthenticationOAuth2(DataSource src, @Nullable DSAuthenticationOAuth2.Token auth);

        @Nullable
        public DSAuthenticationOAuth2.Token getAuthenticationOAuth2(DataSource src);
	}

	/**
	 * Callers must handle null, which means no cache is available.
	 */
	@Nullable
	public AuthCache getAuthCache();

}
