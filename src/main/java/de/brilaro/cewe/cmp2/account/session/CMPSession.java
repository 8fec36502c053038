/*
 * Wraps the session JSON the service returns after a login and exposes it as typed nested objects.
 * The constructor accepts two shapes: a wrapper holding a "session" object plus optional client,
 * user and refreshToken objects, or a bare session object, in which case only session is filled.
 * factory() turns the raw response text into a CMPSession, and the parsed JSON stays reachable
 * through getRawJSON. The nested classes are non-static inner classes, so each instance can only
 * be created with an enclosing CMPSession.
 */
package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CMPSession {
    /**
     * The parsed response as received; fields not mapped below remain reachable through it.
     */
    @Nonnull private JSONObject rawJSON;
    @Nonnull private Session session;
    @Nullable private Client client;
    @Nullable private User user;
    @Nullable private TradingPartner tradingPartner;
    @Nullable private RefreshToken refreshToken;

    public CMPSession(JSONObject rawJSON) throws JSONException {
        this.rawJSON = rawJSON;
        // Without a "session" key the root itself is treated as the session. For example,
        // {"cldId":"a","deviceName":"d",...} gives a Session read from the root and null for every
        // other part.
        if (!rawJSON.has("session")) {
            session = new Session(rawJSON);
            client = null;
            user = null;
            tradingPartner = null;
            refreshToken = null;
        } else {
            session = new Session(rawJSON.getJSONObject("session"));
            // Each optional part is parsed only when its key is present. Both client and
            // tradingPartner are built from the same "client" object.
            client = rawJSON.has("client") ? new Client(rawJSON.getJSONObject("client")) : null;
            user = rawJSON.has("user") ? new User(rawJSON.getJSONObject("user")) : null;
            tradingPartner = rawJSON.has("client") ? new TradingPartner(rawJSON.getJSONObject("client")) : null;
            refreshToken = rawJSON.has("refreshToken") ? new RefreshToken(rawJSON.getJSONObject("refreshToken")) : null;
        }
    }

    /**
     * Returns the same object that was parsed, not a copy, so changes made to it are visible to
     * every holder of this session.
     */
    @Nonnull
    public JSONObject getRawJSON() {
        return rawJSON;
    }

    @Nonnull
    public Session getSession() {
        return session;
    }

    @Nullable
    public Client getClient() {
        return client;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public TradingPartner getTradingPartner() {
        return tradingPartner;
    }

    @Nullable
    public RefreshToken getRefreshToken() {
        return refreshToken;
    }

    public class Session {
        @Nonnull private String cldId;
        @Nonnull private String deviceName;
        @Nullable private String remoteIp;

        private int clientId;
        private long validUntil;
        private long createdAt;
        private boolean secure;
        private boolean uploadOnly;
        private boolean restricted;

        /**
         * Every field except remoteIp is read with a get* call, so this constructor relies on all
         * of them being present. remoteIp falls back to null.
         */
        public Session(JSONObject json) throws JSONException {
            cldId = json.getString("cldId");
            deviceName = json.getString("deviceName");
            remoteIp = json.optString("remoteIp", null);
            clientId = json.getInt("clientId");
            validUntil = json.getLong("validUntil");
            createdAt = json.getLong("createdAt");
            secure = json.getBoolean("secure");
            uploadOnly = json.getBoolean("uploadOnly");
            restricted = json.getBoolean("restricted");
        }

        @Nonnull
        public String getCldId() {
            return cldId;
        }

        @Nonnull
        public String getDeviceName() {
            return deviceName;
        }

        @Nullable
        public String getRemoteIp() {
            return remoteIp;
        }

        public int getClientId() {
            return clientId;
        }

        public long getValidUntil() {
            return validUntil;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public boolean isSecure() {
            return secure;
        }

        public boolean isUploadOnly() {
            return uploadOnly;
        }

        public boolean isRestricted() {
            return restricted;
        }
    }

    public class Client {

        public Client(JSONObject json) throws JSONException {

        }
    }

    public class User {
        private String login;

        public User(JSONObject json) throws JSONException {
            // login is read without an explicit default, unlike the null defaults used elsewhere
            // in this file.
            login = json.optString("login");
        }

        public String getLogin() {
            return login;
        }
    }

    public class TradingPartner {

        public TradingPartner(JSONObject json) throws JSONException {

        }
    }

    public class RefreshToken {
        @Nonnull private String id;
        @Nullable private Integer clientId;
        @Nullable private String clientVersion;
        @Nonnull private String deviceName;
        @Nullable private String comment;

        private long createdAt;
        private long validUntil;

        @Nullable private String remoteIp;
        private long lastUsed;

        /**
         * id, deviceName, createdAt, validUntil and lastUsed are read with get* calls and so must
         * be present. clientVersion, comment and remoteIp fall back to null.
         */
        public RefreshToken(JSONObject json) throws JSONException {
            id = json.getString("id");
            // The has() check lets an absent clientId become null instead of 0, which the boxed
            // Integer can hold.
            clientId = json.has("clientId") ? json.getInt("clientId") : null;
            clientVersion = json.optString("clientVersion", null);
            deviceName = json.getString("deviceName");
            comment = json.optString("comment", null);
            createdAt = json.getLong("createdAt");

            validUntil = json.getLong("validUntil");
            remoteIp = json.optString("remoteIp", null);
            lastUsed = json.getLong("lastUsed");
        }

        @Nonnull
        public String getId() {
            return id;
        }

        @Nullable
        public Integer getClientId() {
            return clientId;
        }

        @Nullable
        public String getClientVersion() {
            return clientVersion;
        }

        @Nonnull
        public String getDeviceName() {
            return deviceName;
        }

        @Nullable
        public String getComment() {
            return comment;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public long getValidUntil() {
            return validUntil;
        }

        @Nullable
        public String getRemoteIp() {
            return remoteIp;
        }

        public long getLastUsed() {
            return lastUsed;
        }
    }

    @Nonnull
    public static CMPResponseFactory<CMPSession> factory() {
        // The response body text is parsed into a JSONObject first, and the constructor then
        // chooses between the wrapped and bare shapes.
        return json -> new CMPSession(new JSONObject(json));
    }
}
