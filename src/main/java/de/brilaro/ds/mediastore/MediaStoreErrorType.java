/*
 * Classifies why a media store request failed, from a malformed id to a missing cursor.
 */
package de.brilaro.ds.mediastore;

/**
 * Kinds of failures of the media store.
 */
public enum MediaStoreErrorType {
    /**
     * the id names neither a bucket nor a media entry
     */
    InvalidId,
    NotFound,
    PermissionDenied,
    /**
     * the content provider gave no cursor
     */
    NoCursor
}
