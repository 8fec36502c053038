/*
 * Read-through lookups of albums and media items. Each checks the optional cache first. On a miss
 * it fetches from the Photos API and stores any non-null result. Passing a null cache makes every
 * call fetch.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.Albums;
import de.brilaro.googlephotos.rest.v1.MediaItem;
import de.brilaro.googlephotos.rest.v1.MediaItems;

import javax.annotation.Nullable;

public class UtilCache {

    public static MediaItem getMediaItem(PhotosClient client, @Nullable DataSourceGooglePhotosCache cache, String id) throws InterruptedException, GoogleException {


        if (cache != null) {
            MediaItem item = cache.getItem(id);
            if (item != null) {
                return item;
            }
        }


        // Reached on a cache miss or when there is no cache. Exceptions from the fetch pass
        // straight to the caller, and nothing is cached for them.
        MediaItem mi = MediaItems.get(client, id);

        if (mi != null && cache != null) {
            cache.putItem(mi);
        }

        return mi;
    }

    public static Album getAlbum(PhotosClient client, @Nullable DataSourceGooglePhotosCache cache, String id) throws InterruptedException, GoogleException {


        if (cache != null) {
            Album album = cache.getAlbum(id);
            if (album != null) {
                return album;
            }
        }


        Album album = Albums.get(client, id);

        if (album != null && cache != null) {
            cache.putAlbum(album);
        }

        return album;
    }
}
