/*
 * Holds the client settings used against the Picasa API, namely id, secret, scope, redirect URI
 * and response type, and converts them to and from JSON. The JSON form stores the scope by enum
 * name and omits the response type, so a client restored through the JSON constructor reports a
 * null response type.
 */
package de.brilaro.picasa;

import de.brilaro.core.json.JSONObject;

public class PicasaClient {


    /**
     * An enum describing the possible scopes for the Picasa API
     */
    public enum Scope {
        PICASA_READ("https://picasaweb.google.com/data");

        private final String mId;
        Scope(String id) {
            this.mId = id;
        }
        public String getId() {
            return mId;
        }

        /**
         * Looks a scope up by its URL string, not its enum name; an unknown string throws a
         * RuntimeException instead of returning null.
         */
        public static Scope fromId(String id) {
            for (Scope x : Scope.values()) {
                if (x.getId().equals(id)) {
                return x;
                }
            }
            throw new RuntimeException("No picasa scope with this id present! Implement me!");
        }
    }

    /**
     * Each constant carries the lowercase string id returned by getId, code or token.
     */
    public enum ResponseType {
        Code("code"),

        Token("token");

        private final String mId;
        ResponseType(String id) {
            this.mId = id;
        }
        public String getId() {
            return mId;
        }
    }

    private final ResponseType responseType;
    private final String mId;
    private final String mSecret;
    private final Scope mScope;
    private final String mRedirectURI;

    public PicasaClient(String id, String secret, Scope scope, String redirectURI, ResponseType responseType) {
        mId = id;
        mSecret = secret;
        mScope = scope;
        mRedirectURI = redirectURI;
        this.responseType = responseType;
    }

    public PicasaClient(JSONObject jsonObject) {
        this.mId = jsonObject.getString("id");
        this.mSecret = jsonObject.getString("secret");
        this.mScope = Scope.valueOf(jsonObject.getString("scope"));
        this.mRedirectURI = jsonObject.getString("redirectURI");
        this.responseType = null;
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        res.put("id", this.mId);
        res.put("secret", this.mSecret);
        // name() here pairs with Scope.valueOf in the JSON constructor, so a saved scope reads
        // back as the same constant.
        res.put("scope", this.mScope.name());
        res.put("redirectURI", this.mRedirectURI);
        return res;
    }


    public String getId() {
        return mId;
    }

    public Scope getScope() {
        return mScope;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getRedirectURI() {
        return mRedirectURI;
    }

    public ResponseType getResponseType() {
        return responseType;
    }
}
