package de.brilaro.googlephotos.rest.v1;

import de.brilaro.core.collections.Arrays;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

import javax.annotation.Nullable;

public class MediaItems {
    protected static String itemFieldsQuery(String prefix) {
        // With prefix "mediaItems" the field list is wrapped as mediaItems(...); with null it
        // applies to the item itself.
        return String.format("fields=%sid,baseUrl,mediaMetadata/creationTime,mediaMetadata/width,mediaMetadata/height,filename%s",
                prefix == null ? "" : prefix + "(",
                prefix == null ? "" : ")"
        );
    }

    /**
     * Searches the media items of the given album, or of the whole library if no album id is given.
     *
     * @param client HTTP client that does the request
     * @param albumId Identifier of the album to filter on, or null for no album filter.
     * @param pageSize Maximum number of media items to return in the response; values of zero or less use 20.
     * @param pageToken A continuation token to get the next page of the results.
     * The pageToken should be the value returned in the nextPageToken of the previous response.
     * @return a response containing a list with media items and / or a next page token
     */
    public static SearchMediaItemsResponse search(PhotosClient c, String albumId, int pageSize, @Nullable String pageToken) throws GoogleException, InterruptedException {
        SearchMediaItemsQuery req = new SearchMediaItemsQuery();
        req.albumId = albumId;
        req.pageSize = pageSize <= 0 ? 20 : pageSize;
        req.pageToken = pageToken;
        // The request body holds the album and paging; ",nextPageToken" extends the fields list so
        // the token is returned alongside the items.
        SearchMediaItemsResponse response = c.request(String.format("v1/mediaItems:search?%s,nextPageToken", itemFieldsQuery("mediaItems")), SearchMediaItemsResponse.class, req);

        // An empty search may omit mediaItems; an empty array keeps merge and callers free of null
        // checks.
        if(response.mediaItems == null){
            response.mediaItems = new MediaItem[0];
        }

        return response;
    }

    public static MediaItem get(PhotosClient c, String mediaItemId) throws GoogleException, InterruptedException {
        return c.request(String.format("v1/mediaItems/%s?%s", mediaItemId, itemFieldsQuery(null)), MediaItem.class);
    }


    public static class SearchMediaItemsResponse {
        public MediaItem[] mediaItems;
        public String nextPageToken;

        /**
         * Builds a new response without changing either input; the result's token is the later
         * page's token.
         */
        public SearchMediaItemsResponse merge(SearchMediaItemsResponse other) {
            SearchMediaItemsResponse m = new SearchMediaItemsResponse();
            m.nextPageToken = other.nextPageToken;
            m.mediaItems = Arrays.cow(this.mediaItems, (out) -> {
                out.addAll(Arrays.asList(other.mediaItems));
            });
            return m;
        }
    }

    /**
     * Serialized by Gson as the search body; a null albumId or pageToken is left out of the JSON.
     */
    protected static class SearchMediaItemsQuery {
        String albumId;
        int pageSize;
        String pageToken;
    }


}
