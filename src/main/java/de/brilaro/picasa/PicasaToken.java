/*
 * Holds an OAuth2 token reply (type, lifetime, access token and optional refresh token) and
 * converts it to and from a JSON object with the same keys as the reply. A token can be built from
 * a reply, from a reply plus a fallback refresh token, or from raw values. Only the refresh token
 * can change after construction.
 */
package de.brilaro.picasa;

import de.brilaro.core.json.JSONObject;

public class PicasaToken {
    private final String tokenType;
    private final long expiresIn;
    /**
     * Not final: it stays null when the reply lacks it, can come from a fallback, and can be
     * replaced through setRefreshToken.
     */
    private       String refreshToken;
    private final String accessToken;

    public PicasaToken(JSONObject token) {
        tokenType = token.getString("token_type");
        expiresIn = token.getLong("expires_in");
        if(token.has("refresh_token")) {
            refreshToken = token.getString("refresh_token");
        }
        accessToken = token.getString("access_token");
    }
    
    /**
     * When the reply has no refresh_token, the second argument is used instead, so a token rebuilt
     * from such a reply keeps the previous refresh token. A key present in the reply always wins
     * over the fallback.
     */
    public PicasaToken(JSONObject token, String defRemarinderToken) {
        tokenType = token.getString("token_type");
        expiresIn = token.getLong("expires_in");
        if(token.has("refresh_token")) {
            refreshToken = token.getString("refresh_token");
        }else if(defRemarinderToken!=null){
        	refreshToken = defRemarinderToken;
        }
        accessToken = token.getString("access_token");
    }

    public PicasaToken(String tokenType, long expiresIn, String accessToken, String refreshToken) {
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("token_type", tokenType);
        json.put("expires_in", expiresIn);
        // Left out when null, matching the optional read in the constructors.
        if(refreshToken != null) {
            json.put("refresh_token", refreshToken);
        }
        json.put("access_token", accessToken);
        return json;
    }


    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "Token{" +
                "tokenType='" + tokenType + '\'' +
                ", expiresIn=" + expiresIn +
                ", refreshToken='" + refreshToken + '\'' +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
