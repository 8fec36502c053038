/*
 * Declares server login by host, user and password, together with an immutable credentials token
 * and a builder for it. The builder is the way in from outside the package, through its setters
 * and create, or through fromJson when reading stored JSON. toJson and fromJson use the keys
 * "host", "user" and "password", so a token written by toJson reads back with equal values. An
 * absent user or password is kept as null in both directions.
 */
package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Authentication against a server by host name, user and password.
 */
public interface DSAuthenticationServer {

    /**
     * Sets the server and credentials; with test set, they are checked against the server first.
     */
    Result<None, DSErr> updateAuthentication(String host, String user, String password, boolean test);

    /**
     * Stored server credentials; user and password may be null (guest access).
     */
    final class AuthDataServerToken {
        private final String mHost;
        private final String mUser;
        private final String mPassword;

        /**
         * The constructor is package-private, so code in other packages gets tokens only from the
         * builder.
         */
        AuthDataServerToken(String host, String user, String password) {
            mHost = host;
            mUser = user;
            mPassword = password;
        }

        public String getHost() {
            return mHost;
        }

        public String getUser() {
            return mUser;
        }

        public String getPassword() {
            return mPassword;
        }

        public JSONObject toJson() {
            JSONObject js = new JSONObject();
            js.put("host", mHost);
            // Null credentials are left out instead of being written as JSON null, so a guest
            // token holds only the host.
            if (mUser != null) {
                js.put("user", mUser);
            }
            if (mPassword != null) {
                js.put("password", mPassword);
            }
            return js;
        }
    }

    final class AuthDataServerTokenBuilder {
        private String mHost;
        private String mUser;
        private String mPassword;

        public AuthDataServerTokenBuilder setHost(String host) {
            mHost = host;
            return this;
        }

        public AuthDataServerTokenBuilder setUser(String user) {
            mUser = user;
            return this;
        }

        public AuthDataServerTokenBuilder setPassword(String password) {
            mPassword = password;
            return this;
        }

        /**
         * Nothing is checked here; a missing host only surfaces when the token is used, whereas
         * fromJson requires the host.
         */
        public AuthDataServerToken create() {
            return new AuthDataServerToken(mHost, mUser, mPassword);
        }

        /**
         * Throws when the host is missing.
         */
        public static AuthDataServerToken fromJson(JSONObject js) {
            // optString with a null default turns an absent user or password back into null, which
            // mirrors toJson leaving them out.
            return new AuthDataServerToken(js.getString("host"), js.optString("user", null), js.optString("password", null));
        }
    }
}
