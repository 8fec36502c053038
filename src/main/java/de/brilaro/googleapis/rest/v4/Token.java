/*
 * Posts OAuth 2 token requests to the endpoint in sTokenUrl and reads the answers into plain field
 * classes. The query classes' field names are the request parameter names, and the response
 * classes' field names are the keys of the returned JSON, so they must not be renamed. grant_type
 * is fixed per query class, which selects the grant the endpoint performs.
 */
package de.brilaro.googleapis.rest.v4;

import de.brilaro.google.GoogleClient;
import de.brilaro.google.exceptions.GoogleException;

/**
 * The OAuth 2 token endpoint: exchanges an authorization code for tokens and refreshes an access
 * token. Bodies are sent as JSON.
 */
public class Token {

    /**
     * The token endpoint; a setting may point it elsewhere.
     */
    public static String sTokenUrl = "https://www.googleapis.com/oauth2/v4/token";

    public static CodeExchangeResponse exchangeCode(CodeExchangeQuery query) throws GoogleException, InterruptedException {
        return GoogleClient.post(sTokenUrl, CodeExchangeResponse.class, (Object) query);
    }

    /**
     * The refresh answer has no refresh_token, so the refresh token from the code exchange has to
     * be kept for later refreshes.
     */
    public static RefreshResponse refresh(RefreshQuery query) throws GoogleException, InterruptedException {
        return GoogleClient.post(sTokenUrl, RefreshResponse.class, (Object) query);
    }

    public static class CodeExchangeQuery {
        public final String code;
        public final String client_id;
        public final String client_secret;
        public final String redirect_uri;
        public final String grant_type = "authorization_code";

        public CodeExchangeQuery(String code, String clientId, String clientSecret, String redirectUri) {
            this.code = code;
            this.client_id = clientId;
            this.client_secret = clientSecret;
            this.redirect_uri = redirectUri;
        }
    }

    public static class CodeExchangeResponse {
        public String access_token;
        public String token_type;
        public String refresh_token;
        /**
         * The lifetime of the access token in seconds, counted from when the answer was received.
         */
        public long expires_in;
    }

    public static class RefreshQuery {
        public final String refresh_token;
        public final String client_id;
        public final String client_secret;
        public final String grant_type = "refresh_token";

        public RefreshQuery(String refreshToken, String clientId, String clientSecret) {
            this.refresh_token = refreshToken;
            this.client_id = clientId;
            this.client_secret = clientSecret;
        }
    }

    public static class RefreshResponse {
        public String access_token;
        public String token_type;
        public long expires_in;
    }
}
