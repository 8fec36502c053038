/*
 * Sends a GET to this endpoint's path under the service URL and hands the response body, as an
 * input stream, to a function the caller supplies; that function's result is what the caller gets
 * back. The request comes from getAuthenticatedServiceRequest(false). If the service URL or that
 * request cannot be built, the error is returned before any request is sent.
 */
package de.brilaro.cewe.cmp2.projects.previews.stream;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.Result;

public class ProjectPreviewStreamEndpoint extends APIEndpoint {
    public ProjectPreviewStreamEndpoint(@Nonnull API api, @Nullable APIEndpoint parent,
                                        @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * The caller's function decides how to read the stream and what to build from it. It goes to
     * api.getResponseObject together with the prepared request, and whatever that call returns
     * becomes this method's result.
     */
    public <Res> Result<Res, Err> get(@Nonnull ExceptionalFunction<Result<Res, Err>, InputStream, IOException> f) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder uRLBuilder = url.get();
        uRLBuilder.addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest(false);
        if (request.hasErr()) {
            return Result.err(request.getErr());
        }

        HTTPRequestBuilder requestBuilder = request.get();
        requestBuilder.setMethod(Method.GET);
        requestBuilder.setURL(uRLBuilder);

        return api.getResponseObject(requestBuilder.prepare(), f);
    }
}
