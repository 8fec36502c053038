/*
 * Base for sources that authenticate through OAuth2. Login shows a web redirection dialog for the
 * authorization-code flow, turns the redirect URL into a token, caches it and hands it to the data
 * source. Online checks reuse the cached token (or a debug token) with the token-flow client, and
 * logout clears the cache before logging out of the data source. Subclasses supply the client for
 * each flow and may override the debug token. The @NotInMain methods block, since authentication
 * awaits the dialog.
 */
package de.brilaro.android.sourcemanager;

import android.content.Context;

import de.brilaro.android.sourcemanager.TokenCaches.TokenCacheOAuth2;

import java.net.URL;

import std.Lang;
import std.None;
import std.Result;
import std.annotations.NotInMain;
import std.concurrent.AsyncErr;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;

public abstract class OAuth2Source<DS extends DataSource> extends BaseSource<DS> {
	
	private boolean mIsDebug = false;
	
	
	public OAuth2Source(String sourceObjectId, int idRes, int iconIdRes) {
		super(sourceObjectId, idRes, iconIdRes);
	}
	
	
	/**
	 * Enables the use of the debug token
	 * @param isDebug isDebug
	 */
	public void setIsDebug(boolean isDebug) {
		this.mIsDebug = isDebug;
	}
	
	
	protected TokenCacheOAuth2 getTokenCache(AuthCacheProvider authCacheProvider) {
		return new TokenCacheOAuth2(authCacheProvider, getDataSource());
	}
	
	
	@NotInMain
	@Override
	final protected Result<None, DSErr> loginInternal(ContextProvider contextProvider) {
		// Runs inside the data source with default isolation; the token is cached before the data
		// source is updated, which uses the Code-flow client and reload set to true.
		return getDataSource().execute(DataSource.IsolationLevel.Default, ds -> {
			DSAuthenticationOAuth2 ident = ds.getAbstraction(DSAuthenticationOAuth2.class)
											 .get();
			
			return authenticateInternal(contextProvider.getContext(), ident)
										.flatMap(token -> {
											
											// OAuthToken is stored twice
											getTokenCache(contextProvider).put(token);
											return ident.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), token, true)
														.logErr();
											
										});
			
		});
		
	}
	
	
	@NotInMain
	protected Result<DSAuthenticationOAuth2.Token, DSErr> authenticateInternal(Context context, DSAuthenticationOAuth2 ident) {
		
		// await() blocks until the dialog delivers the redirect URL; a dialog failure is reported
		// as a channel I/O error.
		Result<URL, AsyncErr> result = DialogWebRedirection.show(context, ident.oauthStart(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code)), getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code).getRedirectURL()
																																																							.toString(),
																true)
														   .await();
		if (result.hasErr()) {
			return Result.err(DSErr.channelIoErr(result.getErr()));
		}
		return ident.oauthFinish(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Code), result.get())
					.logErr();
	}
	
	
	@NotInMain
	@Override
	protected Result<None, DSErr> logoutInternal(ContextProvider contextProvider) {
		return getDataSource().execute(DataSource.IsolationLevel.Default, ds -> {
			// The cache is cleared before the data-source logout runs, so it is emptied even if
			// that logout fails.
			getTokenCache(contextProvider).remove();
			DSLogout logout = ds.getAbstraction(DSLogout.class)
										  .assertOk()
										  .get();
			return logout.logout();
		});
	}
	
	
	@NotInMain
	@Override
	protected boolean isOnlineInternal(AuthCacheProvider authCacheProvider, boolean reload) {
		// Returns true only if updating the authentication succeeds and, when reload is set,
		// validateAccess also succeeds.
		return getDataSource().execute(DataSource.IsolationLevel.Default, ds -> {
			DSAuthenticationOAuth2 ident = ds.getAbstraction(DSAuthenticationOAuth2.class)
											 .get();
			
			// The debug path needs both the flag and an overridden getDebugToken, because the
			// default returns an error.
			if (mIsDebug && getDebugToken().isOk()) {
				return ident.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), getDebugToken().get(), reload);
			}
			
			// token can become stale or invalid
			DSAuthenticationOAuth2.Token token = getTokenCache(authCacheProvider).get();
			// With no cached token the check fails as AuthenticationDenied without contacting the
			// data source.
			if (token == null) {
				return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied));
			}
			// An AuthenticationDenied error removes the cached token, so the next check fails at
			// the null check above; other errors leave the cache as it is.
			return ident.oauthUpdateAuthentication(getClient(DSAuthenticationOAuth2.AuthorizationFlow.Token), token, reload)
						.onErr(err -> Lang.matchTrace(err, Lang.unmatched(e -> None.NIL),
													  Lang.is(DSErr.class, DSErr.DSErrType.AuthenticationDenied, e -> {
														  getTokenCache(authCacheProvider).remove();
														  return None.NIL;
													  })

											  ));
			
			
		})
						  .isOk() && ((!reload) || validateAccess().isOk());
	}
	
	
	/**
	 * Has to be implemented to return a token which enables isOnline during testing
	 * @return a Result of a OAuthToken
	 */
	protected Result<DSAuthenticationOAuth2.Token, DSErr> getDebugToken() {
		return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
	}
	
	
	/**
	 * Called with Code for login and with Token for online checks.
	 */
	protected abstract DSAuthenticationOAuth2.Client getClient(DSAuthenticationOAuth2.AuthorizationFlow flow);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOnlineSource() {
		return true;
	}
	
}
