/*
 * Bridges the data source's OAuth 2 interface to the PicasaClient service layer by converting
 * clients and tokens in both directions. Each call builds a new Service from the converted client,
 * so no service state is kept between the start, finish and update steps. The only state held is
 * the data source, which receives the opened session in oauthUpdateAuthentication. The usual order
 * is oauthStart, then oauthFinish with the redirect, then oauthUpdateAuthentication with the
 * returned token.
 */
package de.brilaro.ds.picasa;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import de.brilaro.picasa.PicasaClient;
import de.brilaro.picasa.PicasaToken;
import de.brilaro.picasa.PicasaErr;
import de.brilaro.picasa.Service;
import de.brilaro.picasa.Session;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

/**
 * OAuth 2 for the data source: the service client does the requests, a session made from the
 * token is handed to the data source. The refresh token and expiry travel in the token's extras.
 */
class DataSourcePicasaAuthentication implements DSAuthenticationOAuth2 {

    /**
     * Keys into the extras maps: the first two belong to the token, and scope belongs to the
     * client.
     */
    private static final String EXTRA_REFRESH_TOKEN = "refresh_token";
    private static final String EXTRA_EXPIRES_IN = "expires_in";
    private static final String EXTRA_SCOPE = "scope";

    private final DataSourcePicasa mDataSource;

    DataSourcePicasaAuthentication(DataSourcePicasa dataSource) {
        mDataSource = dataSource;
    }

    static PicasaClient convert(Client client) {
        // The scope comes from the client's extra under scope and falls back to read access. A
        // missing redirect URL stays null. Only the Code flow asks for a code; every other flow
        // asks for a token.
        return new PicasaClient(client.getId(), client.getSecret(), PicasaClient.Scope.fromId(client.getExtra().getOrDefault(EXTRA_SCOPE, PicasaClient.Scope.PICASA_READ.getId())),
                client.getRedirectURL() == null ? null : client.getRedirectURL().toString(),
                client.getFlow() == AuthorizationFlow.Code ? PicasaClient.ResponseType.Code : PicasaClient.ResponseType.Token);
    }

    static PicasaToken convert(Token token) {
        long expiresIn;
        try {
            // A missing or non-numeric expires_in makes parseLong throw NumberFormatException,
            // which is caught below, so the expiry becomes 0.
            expiresIn = Long.parseLong(token.getExtra().get(EXTRA_EXPIRES_IN));
        } catch (RuntimeException e) {
            expiresIn = 0;
        }
        return new PicasaToken(token.getTokenType(), expiresIn, token.getAccessToken(), token.getExtra().get(EXTRA_REFRESH_TOKEN));
    }

    static Token convert(PicasaToken token) {
        Map<String, String> extra = new TreeMap<>();
        // The refresh token is optional, so its key is left out rather than stored as null.
        // expires_in is always written: for example, 3600 becomes the string 3600 and parses back
        // to 3600.
        if (token.getRefreshToken() != null) {
            extra.put(EXTRA_REFRESH_TOKEN, token.getRefreshToken());
        }
        extra.put(EXTRA_EXPIRES_IN, String.valueOf(token.getExpiresIn()));
        return new Token(token.getAccessToken(), token.getTokenType(), extra);
    }

    @Override
    public URL oauthStart(Client client) {
        try {
            return new URL(Service.create(convert(client)).oauthStart());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Result<Token, DSErr> oauthFinish(Client client, URL redirectedURL) {
        Result<PicasaToken, PicasaErr> token = Service.create(convert(client)).oauthFinish(redirectedURL.toString());
        if (token.hasErr()) {
            return Result.castErr(DataSourcePicasa.mapErr(token));
        }
        return Result.ok(convert(token.get()));
    }

    /**
     * Opens a session with the token (refreshing it as the service needs) and gives it to the data
     * source.
     */
    @Override
    public Result<None, DSErr> oauthUpdateAuthentication(Client client, Token authToken, boolean createNew) {
        Result<Session, PicasaErr> session = Service.create(convert(client)).getSession(convert(authToken));
        if (session.hasErr()) {
            return Result.castErr(DataSourcePicasa.mapErr(session));
        }
        mDataSource.setPicasaSession(session.get());
        return Result.none();
    }
}
