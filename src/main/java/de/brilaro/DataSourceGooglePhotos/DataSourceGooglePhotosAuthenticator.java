/*
 * Runs the OAuth2 code flow for a read-only photo library scope and installs each resulting access
 * token as a new PhotosClient on the shared data source. oauthStart builds the consent URL.
 * oauthFinish pulls the code out of the redirect, exchanges it, and keeps the refresh token in the
 * token's extra map. oauthUpdateAuthentication later trades that refresh token for a fresh client.
 * Logout drops the client, so query, read and thumbnail calls then answer with authentication
 * denied.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.log.Log;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Albums;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSLogout;

public class DataSourceGooglePhotosAuthenticator
		implements DSAuthenticationOAuth2, DSLogout {
	DataSourceGooglePhotos dataSource;
	/**
	 * The pattern must match the whole URL, and the greedy leading .* backtracks, so group 1 is
	 * the value after the last "code=" up to the next ampersand. For example
	 * "?state=x&code=ab%2Fc" yields "ab%2Fc", which is decoded to "ab/c" below.
	 */
	private Pattern codePattern = Pattern.compile(".*code=([^&]+).*");
	public DataSourceGooglePhotosAuthenticator (DataSourceGooglePhotos dataSource) {
		this.dataSource = dataSource;
	}
	
	@Override
	public URL oauthStart (Client client) {
		try {
			// %% gives a literal percent sign in String.format, so the scope stays
			// percent-encoded, while the redirect URL is encoded at run time; offline access asks
			// for the refresh token that oauthFinish stores.
			return new URL(String.format("https://accounts.google.com/o/oauth2/v2/auth?redirect_uri=%s&prompt=consent&response_type=code&client_id=%s&scope=https%%3A%%2F%%2Fwww.googleapis.com%%2Fauth%%2Fphotoslibrary.readonly&access_type=offline", URLEncoder.encode(client.getRedirectURL().toString()), client.getId()));
		}
		catch (MalformedURLException e) {
			Log.e(getClass(), e);
			return null;
		}
	}
	
	@Override
	public Result<Token, DSErr> oauthFinish (Client client, URL redirectURL) {
		if (redirectURL == null) {
			return Result.err(DSErr.auto(new IllegalStateException("null redirectURL")));
		}
		
		Matcher m = codePattern.matcher(redirectURL.toString());
		if (!m.matches()) {
			return Result.err(DSErr.auto(new IllegalStateException("did not recognize url pattern")));
		}
		
		String givenCode = URLDecoder.decode(m.group(1).trim());
		
		try {
			de.brilaro.googleapis.rest.v4.Token.CodeExchangeResponse response = de.brilaro.googleapis.rest.v4.Token.exchangeCode(new de.brilaro.googleapis.rest.v4.Token.CodeExchangeQuery(givenCode, client.getId(), client.getSecret(), client.getRedirectURL().toString()));
			
			TreeMap<String, String> extra = new TreeMap<>();
			extra.put("refresh_token", response.refresh_token);
			
			Token returnToken = new Token(response.access_token, response.token_type, extra);
			
			dataSource.setPhotosClient(new PhotosClient(response.access_token));
			
			return Result.ok(returnToken);
		}
		catch (Exception e) {
			return Result.err(ExceptionMapper.mapException(e));
		}
	}
	
	@Override
	public Result<None, DSErr> oauthUpdateAuthentication (Client client, Token token, boolean force) {
		try {
			String refreshToken = token.getExtra().get("refresh_token");
			if (refreshToken == null) {
				return Result.err(ExceptionMapper.createAuthDenied(null));
			}
			
			de.brilaro.googleapis.rest.v4.Token.RefreshResponse response = de.brilaro.googleapis.rest.v4.Token.refresh(new de.brilaro.googleapis.rest.v4.Token.RefreshQuery(refreshToken, client.getId(), client.getSecret()));
			PhotosClient newPhotosClient = new PhotosClient(response.access_token);
			
			if (force) {
				// With force, a five-album listing proves the new token works before it is
				// installed; a failure lands in the catch and leaves the old client in place.
				Albums.list(newPhotosClient, 5, null, false);
			}
			
			dataSource.setPhotosClient(newPhotosClient);
			
			return Result.none();
		}
		catch (Exception e) {
			return Result.err(ExceptionMapper.mapException(e));
		}
	}
	
	
	@Override
	public Result<None, DSErr> logout () {
		dataSource.setPhotosClient(null);
		return Result.none();
	}
}
