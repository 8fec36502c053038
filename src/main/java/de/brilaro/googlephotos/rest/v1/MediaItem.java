/*
 * Holds one media item as read from the REST API's JSON, with public fields named after its keys.
 */
package de.brilaro.googlephotos.rest.v1;

/**
 * A photo or video of the photo library (the JSON of the REST API, read with Gson). baseUrl is
 * the download base; see UtilMediaItems.
 */
public class MediaItem {
    public String id;
    public String description;
    public String productUrl;
    public String baseUrl;
    public String mimeType;
    public String filename;
    public MediaMetadata mediaMetadata;

    public static class MediaMetadata {
        /**
         * RFC 3339, e.g. "2019-05-01T10:20:30.5Z"
         */
        public String creationTime;
        /**
         * Pixel size as reported by the service; it is 0 when absent, since long fields default to
         * zero.
         */
        public long width;
        public long height;
    }
}
