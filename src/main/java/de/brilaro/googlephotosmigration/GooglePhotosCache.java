/*
 * Keeps albums and per-album media items from the Photos API in memory, so that
 * GooglePhotosCacheUtil can answer repeated lookups without new requests.
 */
package de.brilaro.googlephotosmigration;

import de.brilaro.core.collections.Arrays;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.util.Map;
import java.util.TreeMap;

class GooglePhotosCache {
    Album[] albums;
    Map<String, MediaItem[]> mediaItemsByAlbum = new TreeMap<>();

    public GooglePhotosCache() {

    }

    public Album[] getAlbums() {
        return albums;
    }

    public void setAlbums(Album[] albums) {
        this.albums = albums;
    }

    public void setItems(String albumId, MediaItem[] items) {
        mediaItemsByAlbum.put(albumId, items);
    }

    /**
     * Returns null while the albums are not loaded; otherwise it returns the albums whose title
     * equals title exactly, possibly none.
     */
    public Album[] findAlbums(String title) {
        if (albums == null) {
            return null;
        }
        return Arrays.cow(new Album[0], (out) -> {
            for (Album a : albums) {
                if (a.title.equals(title)) {
                    out.add(a);
                }
            }
        });
    }

    /**
     * A null result means items were never stored for this id.
     */
    public MediaItem[] getItems(String albumId) {
        return mediaItemsByAlbum.get(albumId);
    }

}
