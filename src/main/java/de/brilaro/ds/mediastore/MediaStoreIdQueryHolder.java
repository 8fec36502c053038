/*
 * Mutable pair of fields with no checks of its own, set directly by code in the same package.
 */
package de.brilaro.ds.mediastore;

/**
 * An id taken apart for a media store query: the kind of entry and the store's own id (for
 * buckets of the legacy id form a decoded path).
 */
class MediaStoreIdQueryHolder {
    String id;
    MediaEntryType type;
}
