/*
 * Holds the per-client settings handed to the online assets data source: a client id, a version, a
 * language, a key account and an optional alternate API link. Every field is mutable through
 * setters and none is checked, so zero or null values pass through unchanged.
 */
package de.brilaro.ds.onlineassets;

public class CWClient {

    /**
     * Stays null until setAlternateAPILink is called, and that setter also accepts null to clear
     * it again.
     */
    private String alternateAPILink = null;

    private int clientId = 0;
    private int version = 0;
    private String language = null;
    private int keyaccount = 0;

    public CWClient(int clientId, int version, String language, int keyaccount) {
        this.clientId = clientId;
        this.version = version;
        this.language = language;
        this.keyaccount = keyaccount;
    }

    /**
     * Provides an alternate APIlink.
     *
     * @return Alternate ApiLink, if not set 'null' is returned
     */
    public String getAlternateApiLink() {
        return alternateAPILink;
    }

    /**
     * Sets an alternate APIlink.
     *
     * @param alternateAPILink ApiLink for other purposes
     */
    public void setAlternateAPILink(String alternateAPILink) {
        this.alternateAPILink = alternateAPILink;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getLanguage() {
        return language;
    }

    public int getKeyaccount() {
        return keyaccount;
    }

    public void setKeyaccount(int keyaccount) {
        this.keyaccount = keyaccount;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}
