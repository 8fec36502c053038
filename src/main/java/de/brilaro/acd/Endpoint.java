package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

/**
 * The URLs of a drive account as answered by the account endpoint lookup: metadata requests go to
 * the metadata URL, downloads and uploads to the content URL.
 */
public class Endpoint {
    private final String mMetadataUrl;
    private final String mContentUrl;

    Endpoint(JSONObject json) {
        mMetadataUrl = json.getString("metadataUrl");
        mContentUrl = json.getString("contentUrl");
    }

    public String getMetadataUrl() {
        return mMetadataUrl;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    @Override
    public String toString() {
        return "Endpoint{metadata=" + mMetadataUrl + ", content=" + mContentUrl + '}';
    }
}
