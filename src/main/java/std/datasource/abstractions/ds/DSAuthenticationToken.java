/*
 * Declares token-based login, an immutable token of string pairs and a builder for it. A login
 * with user and password or with a foreign session returns an AuthDataToken, which the app stores
 * as JSON and later passes to updateAuthentication. Tokens come into being only through the
 * builder's create or fromJson, because the token constructor is package-private. toJson drops
 * null values, so a key that held null is absent after a round trip, and getValue then returns the
 * default for it.
 */
package std.datasource.abstractions.ds;

import de.brilaro.core.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import std.Result;
import std.datasource.DSErr;

/**
 * Authentication by user and password (or an existing session) that yields a token of key/value
 * pairs; the token is stored by the app and handed back to renew the authentication.
 */
public interface DSAuthenticationToken {

    /**
     * Logs in with user and password; extra carries client data (api key, device name, ...).
     */
    Result<AuthDataToken, DSErr> updateRootAuthentication(String user, String password, Map<String, String> extra);

    /**
     * Logs in with an existing session of another service.
     */
    Result<AuthDataToken, DSErr> updateRootAuthentication(JSONObject session, Map<String, String> extra);

    /**
     * Logs in again with a stored token; with updateToken set, a renewed token is returned.
     */
    Result<AuthDataToken, DSErr> updateAuthentication(AuthDataToken token, boolean updateToken);

    final class AuthDataToken {
        private final Map<String, String> mValues;

        AuthDataToken(Map<String, String> values) {
            // Copying into a TreeMap keeps keys in sorted order for toJson and toString, and it
            // cuts the link to the caller's map; wrapping the copy makes getValues read-only.
            mValues = Collections.unmodifiableMap(new TreeMap<>(values));
        }

        public String getValue(String key, String defaultValue) {
            String v = mValues.get(key);
            // A stored null and a missing key both yield defaultValue; for example, getValue("k",
            // "x") returns "x" in either case.
            return v == null ? defaultValue : v;
        }

        public Map<String, String> getValues() {
            return mValues;
        }

        /**
         * null values are left out.
         */
        public JSONObject toJson() {
            JSONObject js = new JSONObject();
            for (Map.Entry<String, String> e : mValues.entrySet()) {
                // Values put as null through the builder end here and are skipped, so JSON never
                // contains null values.
                if (e.getValue() != null) {
                    js.put(e.getKey(), e.getValue());
                }
            }
            return js;
        }

        @Override
        public String toString() {
            // Only the keys are printed, for example AuthDataToken[token, user], so secret values
            // stay out of logs.
            return "AuthDataToken" + mValues.keySet();
        }
    }

    final class AuthDataTokenBuilder {
        /**
         * Each create copies this map, so tokens made earlier do not change when more pairs are
         * put.
         */
        private final Map<String, String> mValues = new TreeMap<>();

        public AuthDataTokenBuilder put(String key, String value) {
            mValues.put(key, value);
            return this;
        }

        public AuthDataToken create() {
            return new AuthDataToken(mValues);
        }

        public static AuthDataToken fromJson(JSONObject js) {
            AuthDataTokenBuilder b = new AuthDataTokenBuilder();
            for (Object key : js.keySet()) {
                // Every key of the JSON object is read as a string, with null when it has no
                // string value; such nulls are then dropped again by toJson.
                b.put(key.toString(), js.optString(key.toString(), null));
            }
            return b.create();
        }
    }
}
