/*
 * Adapts the generic OAuth2 authentication abstraction to the Dropbox client layer. It translates
 * the datasource's Client and Token types into DbxClient and DbxToken and back. Each public method
 * builds a fresh DbxService from the converted client and holds no state of its own. oauthStart
 * yields the authorization URL, and oauthFinish exchanges the redirect URL for a token.
 * oauthUpdateAuthentication turns a stored token into a session and hands it, or null on failure,
 * to the parent data source.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxClient;
import de.brilaro.dbx.DbxService;
import de.brilaro.dbx.DbxSession;
import de.brilaro.dbx.DbxToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

class DbxDSAuthenticationOAuth2 implements DSAuthenticationOAuth2 {
    private final DataSourceDropbox mParent;

    public DbxDSAuthenticationOAuth2(DataSourceDropbox parent) {
        mParent = parent;
    }


    /**
     * Copies id, secret and redirect URL across and maps the flow enum one-to-one; any flow other
     * than Code or Token raises InternalError.
     */
    private DbxClient convert(Client client) {
        String id = client.getId();
        String secret = client.getSecret();
        String redirect = client.getRedirectURL().toString();
        DbxClient.DbxAuthorizationFlow flow;
        switch (client.getFlow()) {
            case Code:
                flow = DbxClient.DbxAuthorizationFlow.Code;
                break;
            case Token:
                flow = DbxClient.DbxAuthorizationFlow.Token;
                break;
            default:
                throw new InternalError();
        }

        return new DbxClient(id, secret, flow, redirect);
    }

    /**
     * Only the "uid" entry of the extra map is carried over and every other extra entry is
     * dropped; a token without that key yields a null uid.
     */
    private DbxToken convert(Token token) {
        String t = token.getAccessToken();
        String type = token.getTokenType();
        Map<String, String> extra = token.getExtra();
        String uid = extra.get("uid");
        return new DbxToken(t, type, uid);
    }


    @Override
    public URL oauthStart(Client credentials) {
        DbxService s = DbxService.create(convert(credentials));
        // The service returns the authorization address as a string, so a malformed value surfaces
        // here as an unchecked Panic rather than a checked exception.
        try {
            return new URL(s.oauthStart());
        } catch (MalformedURLException e) {
            throw new Panic(e);
        }
    }

    @Override
    public Result<Token, DSErr> oauthFinish(Client credentials, URL urlFromDSAuth) {

        Result<DbxToken, DBXErr> rToken = DbxService.create(convert(credentials)).oauthFinish(urlFromDSAuth.toString());
        if (rToken.isOk()) {
            DbxToken dbxToken = rToken.get();
            // The map holds just "uid", mirroring convert(Token), so a token returned here
            // converts back to an equivalent DbxToken.
            Map<String, String> map = new TreeMap<>();

            map.put("uid", dbxToken.getUid());
            return Result.ok(new Token(dbxToken.getAccessToken(), dbxToken.getTokenType(), map));
        }

        return Result.err(DataSourceDropbox.mapDbxErr(rToken));
    }

    @Override
    public Result<None, DSErr> oauthUpdateAuthentication(Client authenticationInformation, Token token, boolean tokenRevoked) {
        DbxClient client = convert(authenticationInformation);
        DbxToken dbxToken = convert(token);
        DbxService exe = DbxService.create(client);
        // The revoked flag is passed straight to the service, which decides how the session is
        // built for a revoked token.
        Result<DbxSession, DBXErr> session = exe.createSession(dbxToken, tokenRevoked);
        if (session.isOk()) {
            // The parent's session is replaced before returning, so later data source calls use
            // the new session; the Ok value is then mapped to an empty None result.
            mParent.updateSession(session.get());

            return DataSourceDropbox.mapDbxErr(session.ifOk(dbxSession -> Result.none()));
        } else {
            // On failure the parent's session is cleared so that no earlier session remains in
            // use; the Dropbox error is mapped to a DSErr.
            mParent.updateSession(null);
            return DataSourceDropbox.mapDbxErr(Result.err(session));
        }
    }

}
