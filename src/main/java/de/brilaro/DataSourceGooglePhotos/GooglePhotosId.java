package de.brilaro.DataSourceGooglePhotos;

import std.datasource.abstractions.dao.Id;

/**
 * Ids of the photo library data source: the root has no segment, an album one (its id) and a
 * media item two (album id and item id), so an item has a different id in each album.
 */
public final class GooglePhotosId {
    private GooglePhotosId() {
    }

    public static Id makeId(String albumId, String mediaId) {
        if (albumId == null) {
            return Id.createEmpty(DataSourceGooglePhotos.DATASOURCE_ID);
        }
        if (mediaId == null) {
            return Id.create(DataSourceGooglePhotos.DATASOURCE_ID, albumId);
        }
        return Id.create(DataSourceGooglePhotos.DATASOURCE_ID, albumId, mediaId);
    }

    /**
     * null for the root
     */
    public static String getAlbumId(Id id) {
        return id.getSegmentCount() > 0 ? id.getSegment(0) : null;
    }

    /**
     * null for the root and albums
     */
    public static String getMediaId(Id id) {
        return id.getSegmentCount() > 1 ? id.getSegment(1) : null;
    }
}
