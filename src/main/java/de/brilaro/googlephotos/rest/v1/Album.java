/*
 * Holds one album as read from the REST API's JSON, with public fields named after the JSON keys.
 * mediaItemsCount and shareInfo keep their defaults when the answer leaves them out.
 */
package de.brilaro.googlephotos.rest.v1;

/**
 * An album of the photo library (the JSON of the REST API, read with Gson).
 */
public class Album {
    public String id;
    public String title;
    public String productUrl;
    /**
     * -1 when the service did not say
     */
    public long mediaItemsCount = -1;
    public String coverPhotoBaseUrl;
    public String coverPhotoMediaItemId;
    public boolean isWriteable;
    /**
     * null for albums that are not shared
     */
    public ShareInfo shareInfo;

    public static class ShareInfo {
        public String shareableUrl;
        public String shareToken;
    }
}
