/*
 * Client endpoint for the albums collection: get() fetches every non-empty album and get(id)
 * fetches one album. Both take the same steps: the service URL plus this endpoint's full path (and
 * the id), an authenticated request from the API, method GET, and parsing through a CMPAlbum
 * factory. If building the URL or the request fails, that Err is returned at once and nothing is
 * sent. allPhotos creates a child endpoint for one album's photos.
 */
package de.brilaro.cewe.cmp2.photoAlbums;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.photoAlbums.allPhotos.AlbumAllPhotosEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

public class PhotoAlbumsEndpoint extends APIEndpoint {


    /**
     * The child gets this endpoint as parent, the album id and the path segment "allPhotos".
     */
    public AlbumAllPhotosEndpoint allPhotos(@Nonnull String albumId) {
        return new AlbumAllPhotosEndpoint(api, this, albumId, "allPhotos");
    }

    public PhotoAlbumsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String path) {
        super(api, parent, path);
    }

    /**
     * Retrieve all non-empty albums.
     *
     * @return the albums.
     */
    public Result<List<CMPAlbum>, Err> get() {
        // The URL is resolved before the authenticated request, so a URL failure is reported even
        // when authentication would also fail.
        Result<URLBuilder, Err> urlBuilderResult = api.getServiceURL();
        if (urlBuilderResult.hasErr()) {
            return Result.err(urlBuilderResult.getErr());
        }
        URLBuilder urlBuilder = urlBuilderResult.get();
        urlBuilder.addPath(getFullPath());
        Result<HTTPRequestBuilder, Err> requestBuilderResult = api.getAuthenticatedServiceRequest();
        if (requestBuilderResult.hasErr()) {
            return Result.err(requestBuilderResult.getErr());
        }
        HTTPRequestBuilder requestBuilder = requestBuilderResult.get();
        requestBuilder.setMethod(Method.GET);
        requestBuilder.setURL(urlBuilder);
        // listFactory drops albums without photos before the list reaches the caller.
        return api.getResponseObject(requestBuilder.prepare(), CMPAlbum.listFactory());
    }

    public Result<CMPAlbum, Err> get(@Nonnull String id) {
        Result<URLBuilder, Err> urlBuilderResult = api.getServiceURL();
        if (urlBuilderResult.hasErr()) {
            return Result.err(urlBuilderResult.getErr());
        }
        URLBuilder urlBuilder = urlBuilderResult.get();
        urlBuilder.addPath(getFullPath());
        // The id is appended as one more path segment after this endpoint's full path.
        urlBuilder.addPath(id);
        Result<HTTPRequestBuilder, Err> requestBuilderResult = api.getAuthenticatedServiceRequest();
        if (requestBuilderResult.hasErr()) {
            return Result.err(requestBuilderResult.getErr());
        }
        HTTPRequestBuilder requestBuilder = requestBuilderResult.get();
        requestBuilder.setMethod(Method.GET);
        requestBuilder.setURL(urlBuilder);
        return api.getResponseObject(requestBuilder.prepare(), CMPAlbum.factory());
    }


}
