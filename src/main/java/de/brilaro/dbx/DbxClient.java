package de.brilaro.dbx;

/**
 * <p>
 * This object represents a Dropbox Client.
 * You'll need a Key and a secret to be able to create a Dropbox-Session
 */
public class DbxClient {
    private final String mId;
    private final String mSecret;
    private final DbxAuthorizationFlow mFlow;
    private final String mRedirectURI;

    public DbxClient(String id, String secret, DbxAuthorizationFlow flow, String redirectUri) {
        this.mId = id;
        this.mSecret = secret;
        this.mFlow = flow;
        this.mRedirectURI = redirectUri;
    }

    public String getId() {
        return mId;
    }

    public DbxAuthorizationFlow getFlow() {
        return mFlow;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getRedirectURI() {
        return mRedirectURI;
    }

    /**
     * Defines how the Authentication workflow will work.
     */
    public enum DbxAuthorizationFlow {
        /**
         * The id strings are the values sent for the two authorization modes, so they must not be
         * renamed.
         */
        Code("code"), Token("token");
        private final String mId;

        DbxAuthorizationFlow(String id) {
            this.mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
