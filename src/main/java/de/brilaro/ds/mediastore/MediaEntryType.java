/*
 * Tags media store ids with a kind prefix, so an entry's kind can be read from its id.
 */
package de.brilaro.ds.mediastore;

/**
 * The two kinds of media store entries. Ids carry the kind as a prefix of their last segment;
 * an empty segment is the root bucket.
 */
public enum MediaEntryType {
    /**
     * a photo or video
     */
    MEDIA("m-"),
    /**
     * a folder (bucket) of media
     */
    BUCKET("b-");

    private final String mPrefix;

    MediaEntryType(String prefix) {
        mPrefix = prefix;
    }

    /**
     * Matched against the start of an id's last segment.
     */
    public String getPrefix() {
        return mPrefix;
    }
}
