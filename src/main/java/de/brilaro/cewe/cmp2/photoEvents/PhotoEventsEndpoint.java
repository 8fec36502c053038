package de.brilaro.cewe.cmp2.photoEvents;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.photoAlbums.CMPAlbum;
import de.brilaro.cewe.cmp2.photoAlbums.PhotoAlbumsEndpoint;
import de.brilaro.cewe.cmp2.photoEvents.allPhotos.EventAllPhotosEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * Events reuse the album endpoints and CMPAlbum, but their queries default to hiding
 * project-exclusive events.
 */
public class PhotoEventsEndpoint extends PhotoAlbumsEndpoint {
    public PhotoEventsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String mySegment) {
        super(api, parent, mySegment);
    }

    /**
     * Returns metadata of all existing events of current user, without
     * "Project exclusive" events.
     * <p>
     * See {@link #get(boolean)}.
     */
    @Override
    public Result<List<CMPAlbum>, Err> get() {
        // The inherited no-argument lookup defaults to hiding project-exclusive events, so callers
        // that need them must call get(false).
        return get(true);
    }

    /**
     * Returns metadata of all existing events of current user.
     *
     * @param hideProjectExclusiveEvents hide events which belong to a project and should not be rendered
     *                                   in an overview of all events.
     * @return metadata of all events
     */
    public Result<List<CMPAlbum>, Err> get(boolean hideProjectExclusiveEvents) {
        Result<URLBuilder, Err> urlRes = api.getServiceURL();
        if (urlRes.hasErr()) {
            return Result.err(urlRes.getErr());
        }

        URLBuilder url = urlRes.get();
        url.addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> reqRes = api.getAuthenticatedServiceRequest();
        if (reqRes.hasErr()) {
            return Result.err(reqRes.getErr());
        }

        HTTPRequestBuilder req = reqRes.get();
        // The flag is always sent, both true and false, so the server never falls back to its own
        // default.
        url.addQuery("hideProjectExclusiveEvents", hideProjectExclusiveEvents);

        req.setMethod(Method.GET);
        req.setURL(url);

        return api.getResponseObject(req.prepare(), CMPAlbum.listFactory());
    }

    /**
     * Returns metadata of event with id {@code id}.
     * <p>
     * See {@link #get(String,boolean)}.
     */
    @Override
    public Result<CMPAlbum, Err> get(@Nonnull String id) {
        // Single lookups also hide project-exclusive events by default, the same as the list call.
        return get(id, true);
    }

    /**
     * Returns metadata of event with id {@code id}.
     *
     * @param id                         ID of the event.
     * @param hideProjectExclusiveEvents Do not show "Project exclusive" events.
     * @return a object of the event
     */
    public Result<CMPAlbum, Err> get(@Nonnull String id, boolean hideProjectExclusiveEvents) {
        Result<URLBuilder, Err> urlRes = api.getServiceURL();
        if (urlRes.hasErr()) {
            return Result.err(urlRes.getErr());
        }

        URLBuilder url = urlRes.get();
        url.addPath(getFullPath());
        url.addPath(id);
        // Unlike the list call, the query is added before the authenticated request is fetched; if
        // that request fails, the URL is simply discarded.
        url.addQuery("hideProjectExclusiveEvents", hideProjectExclusiveEvents);

        Result<HTTPRequestBuilder, Err> reqRes = api.getAuthenticatedServiceRequest();
        if (reqRes.hasErr()) {
            return Result.err(reqRes.getErr());
        }

        HTTPRequestBuilder req = reqRes.get();
        req.setMethod(Method.GET);
        req.setURL(url);

        return api.getResponseObject(req.prepare(), CMPAlbum.factory());
    }

    @Override
    public EventAllPhotosEndpoint allPhotos(@Nonnull String id) {
        // The returned endpoint's path is this endpoint's path plus the event id plus "allPhotos".
        return new EventAllPhotosEndpoint(api, this, id, "allPhotos");
    }

}
