/*
 * Extends AlbumAllPhotosEndpoint without adding behavior, forwarding api, parent and path parts
 * unchanged. PhotoEventsEndpoint.allPhotos creates it with an event id and the segment allPhotos.
 */
package de.brilaro.cewe.cmp2.photoEvents.allPhotos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.photoAlbums.allPhotos.AlbumAllPhotosEndpoint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Allows you to access all photos of an event.
 */
public class EventAllPhotosEndpoint extends AlbumAllPhotosEndpoint {

    public EventAllPhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... parts) {
        super(api, parent, parts);
    }

}
