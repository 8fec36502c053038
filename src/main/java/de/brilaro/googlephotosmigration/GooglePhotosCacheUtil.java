/*
 * Fetches albums and media items through the Photos API only when the GooglePhotosCache lacks
 * them. It follows page tokens until the last page and stores the merged result for later lookups.
 */
package de.brilaro.googlephotosmigration;

import de.brilaro.DataSourceGooglePhotos.AutoBackup;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.Albums;
import de.brilaro.googlephotos.rest.v1.MediaItem;
import de.brilaro.googlephotos.rest.v1.MediaItems;

class GooglePhotosCacheUtil {

    public static Album[] findAlbums(PhotosClient c, GooglePhotosCache cache, String title) throws GoogleException, InterruptedException {
        if (cache.getAlbums() == null) {
            Albums.ListAlbumsResponse cachedAlbums = null;
            // The accumulator is seeded with the auto-backup album and no token. The first request
            // therefore starts from the beginning, and that album stays ahead of every listed
            // album.
            Albums.ListAlbumsResponse albumsPage = new Albums.ListAlbumsResponse(new Album[]{AutoBackup.makeAutoBackupAlbum()}, null);
            do {
                cachedAlbums = Albums.list(c, 50, albumsPage != null ? albumsPage.nextPageToken : null, false);
                if (albumsPage == null) {
                    albumsPage = cachedAlbums;
                } else {
                    albumsPage = albumsPage.merge(cachedAlbums);
                }
            } while (albumsPage.nextPageToken != null);
            cache.setAlbums(albumsPage.albums);
        }
        return cache.findAlbums(title);
    }

    public static MediaItem[] getItems(PhotosClient c, GooglePhotosCache cache, String albumId) throws InterruptedException, GoogleException {
        MediaItem[] items = cache.getItems(albumId);
        if (items != null) {
            return items;
        }

        // the auto-backup album is searched without an album filter
        String searchAlbumId = albumId.equals("%%auto-backup%%") ? null : albumId;

        MediaItems.SearchMediaItemsResponse mediaItemsResponse = null;
        do {
            // Pages of 100 items are requested, each with the token of the accumulated response,
            // and merged in order.
            MediaItems.SearchMediaItemsResponse mediaItemsResponse1 = MediaItems.search(c, searchAlbumId, 100, mediaItemsResponse != null ? mediaItemsResponse.nextPageToken : null);
            if (mediaItemsResponse == null) {
                mediaItemsResponse = mediaItemsResponse1;
            } else {
                mediaItemsResponse = mediaItemsResponse.merge(mediaItemsResponse1);
            }
        } while (mediaItemsResponse.nextPageToken != null);
        // Results are cached under the given id, including the auto-backup id, even though that
        // search ran without an album filter.
        cache.setItems(albumId, mediaItemsResponse.mediaItems);
        return mediaItemsResponse.mediaItems;
    }
}
