/*
 * Calls the album endpoints through a PhotosClient: it fetches one album by id or lists albums one
 * page at a time, and ListAlbumsResponse merges consecutive pages.
 */
package de.brilaro.googlephotos.rest.v1;

import de.brilaro.core.collections.Arrays;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

import javax.annotation.Nullable;

public class Albums {

    public static Album get(PhotosClient c, String albumId) throws InterruptedException, GoogleException {
        return c.request("v1/albums/" + albumId, Album.class);
    }

    public static ListAlbumsResponse list(PhotosClient c, int pageSize, @Nullable String pageToken, boolean excludeNonAppCreatedData) throws InterruptedException, GoogleException {
        // With pageSize 50, flag false and no token, the path is
        // v1/albums?pageSize=50&excludeNonAppCreatedData=false. The pageToken parameter is
        // appended only when a token is given.
        ListAlbumsResponse response = c.request(String.format("v1/albums?pageSize=%d&excludeNonAppCreatedData=%s%s",
                pageSize,
                excludeNonAppCreatedData ? "true" : "false",
                pageToken == null ? "" : String.format("&pageToken=%s", pageToken)), ListAlbumsResponse.class);
        // A page without albums has a null array; an empty array lets merge and callers loop over
        // it without null checks.
        if (response.albums == null) {
            response.albums = new Album[0];
        }

        return response;
    }

    public static class ListAlbumsResponse {
        public Album[] albums;
        public String nextPageToken;

        public ListAlbumsResponse() {
        }

        public ListAlbumsResponse(Album[] albums, String nextPageToken) {
            this.albums = albums;
            this.nextPageToken = nextPageToken;
        }

        /**
         * This page's albums come first, then those of other, and the token of other is kept so
         * that paging continues.
         */
        public ListAlbumsResponse merge(ListAlbumsResponse other) {
            return new ListAlbumsResponse(Arrays.cow(this.albums, (out) -> {
                out.addAll(Arrays.asList(other.albums));
            }), other.nextPageToken);
        }
    }

}
