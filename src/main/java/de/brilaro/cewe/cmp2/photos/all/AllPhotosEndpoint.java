/*
 * Fetches the user's photo list with one authenticated GET request. The URL is the service base
 * URL plus this endpoint's full path and a showHidden query flag. If building the URL or the
 * request fails, that error is returned at once as an error Result and nothing is sent. Otherwise
 * the response body is parsed into CMPPhoto objects by CMPPhoto.listFactory().
 */
package de.brilaro.cewe.cmp2.photos.all;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * In this endpoint you get all images from the user's cloud.
 */
public class AllPhotosEndpoint extends APIEndpoint {

    public AllPhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * Passes false, so get() and get(false) send the same request and leave hidden photos out.
     */
    public Result<List<CMPPhoto>, Err> get() {
        return get(false);
    }

    public Result<List<CMPPhoto>, Err> get(boolean showHidden) {
        Result<URLBuilder, Err> builder = api.getServiceURL();
        // Each setup step is checked in turn, and its error is passed on unchanged.
        if (builder.hasErr()) {
            return Result.err(builder.getErr());
        }
        builder.get().addPath(getFullPath());
        builder.get().addQuery("showHidden", showHidden);

        Result<HTTPRequestBuilder, Err> req = api.getAuthenticatedServiceRequest();
        if (req.hasErr()) {
            return Result.err(req.getErr());
        }
        HTTPRequestBuilder request = req.get();
        request.setMethod(Method.GET);

        request.setURL(builder.get());

        return api.getResponseObject(request.prepare(), CMPPhoto.listFactory());
    }

}
