/*
 * Subclass of AllPhotosEndpoint that adds no members of its own; its constructor passes api,
 * parent and the path parts straight to the superclass.
 */
package de.brilaro.cewe.cmp2.photoAlbums.allPhotos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.photos.all.AllPhotosEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AlbumAllPhotosEndpoint extends AllPhotosEndpoint {

    public AlbumAllPhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... parts) {
        super(api, parent, parts);
    }

}
