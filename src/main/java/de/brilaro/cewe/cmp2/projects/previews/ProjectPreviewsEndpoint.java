/*
 * Manages a project's previews through the authenticated service API: listing them, fetching one
 * by ID, uploading a new one, sending a PUT with a list of IDs, and deleting by ID, plus access to
 * a nested stream endpoint. Each request method builds the URL from the service base plus this
 * endpoint's full path, then gets an authenticated request. If either step fails, that Err is
 * returned at once and nothing is sent. post, put and delete send the project lock ID in a lockId
 * header. Responses are parsed by CMPPreview's factories, or by NoneReponseFactory for delete.
 */
package de.brilaro.cewe.cmp2.projects.previews;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.previews.stream.ProjectPreviewStreamEndpoint;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

public class ProjectPreviewsEndpoint extends APIEndpoint {

    /**
     * Returns a child endpoint that has this one as its parent and the path segments streamID then
     * "stream". No request is made here.
     */
    public ProjectPreviewStreamEndpoint stream(@Nonnull String streamID) {
        return new ProjectPreviewStreamEndpoint(this.api, this, streamID, "stream");
    }

    public ProjectPreviewsEndpoint(@Nonnull API api, @Nullable APIEndpoint sup, @Nonnull String... path) {
        super(api, sup, path);
    }

    /**
     * Lists previews. A non-null type is sent as the type query value, so COVER_FRONT adds
     * type=cover_front; null sends no filter.
     */
    public Result<List<CMPPreview>, Err> get(@Nullable CMPPreview.PreviewType type) {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }

        URLBuilder urlBuilder = srvURL.get();
        urlBuilder.addPath(getFullPath());
        if (type != null) {
            urlBuilder.addQuery("type", type.getValue());
        }

        Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }

        HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.GET);
        request.setURL(urlBuilder);

        return this.api.getResponseObject(request.prepare(), CMPPreview.listFactory());
    }

    public Result<CMPPreview, Err> get(@Nonnull String previewID) {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }

        URLBuilder urlBuilder = srvURL.get();
        urlBuilder.addPath(getFullPath());
        // The preview ID is appended as a further path segment after the endpoint path, and the
        // single-object factory parses the response.
        urlBuilder.addPath(previewID);
        urlBuilder.removeSeparator();

        Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }

        HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.GET);
        request.setURL(urlBuilder);

        return this.api.getResponseObject(request.prepare(), CMPPreview.factory());
    }

    /**
     * Uploads a preview as a form multipart body. The file part is streamed from multipartProvider
     * with the declared size and sent as application/octet-stream under the field name file. type
     * is always sent as a text part, but orderIndex only when it is non-null. The response is
     * parsed as a single preview.
     */
    public <T> Result<CMPPreview, Err> post(@Nonnull String lockID, @Nonnull CMPPreview.PreviewType previewType, @Nullable Integer orderIndex, long size, HTTPBody.MultipartStreamProducer<T> multipartProvider) {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }

        URLBuilder urlBuilder = srvURL.get();
        urlBuilder.addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }

        HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.POST);
        request.setURL(urlBuilder);
        request.putHeader("lockId", lockID);

        HTTPBody.HTTPMultipartBuilder multipartBuilder = HTTPBody.createFormMultiPart().
                addFileStreamProducer("file", multipartProvider, size, "file", "application/octet-stream");
        multipartBuilder.addText("type", previewType.getValue());
        if (orderIndex != null) {
            multipartBuilder.addText("orderIndex", orderIndex.toString());
        }
        request.setBody(multipartBuilder.finish());

        return this.api.getResponseObject(request.prepare(), CMPPreview.factory());
    }

    /**
     * Sends the given IDs as a JSON body {"ids":[...]} and parses the response as a single
     * preview, not a list. With no IDs the array is empty.
     */
    public Result<CMPPreview, Err> put(@Nonnull String lockID, @Nonnull String... ids) {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }

        URLBuilder urlBuilder = srvURL.get();
        urlBuilder.addPath(getFullPath());
        urlBuilder.removeSeparator();

        Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }

        HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.PUT);
        request.setURL(urlBuilder);
        request.putHeader("lockId", lockID);
        JSONArray jsonArray = new JSONArray();
        for (String id : ids) {
            jsonArray.put(id);
        }
        JSONObject object = new JSONObject();
        object.put("ids", jsonArray);
        request.setBody(HTTPBody.createFromJSON(object.toString()));

        return this.api.getResponseObject(request.prepare(), CMPPreview.factory());
    }

    public Result<None, Err> delete(@Nonnull String lockID, @Nonnull String... ids) {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }

        URLBuilder urlBuilder = srvURL.get();
        urlBuilder.addPath(getFullPath());
        // The IDs are joined with commas by hand, with a comma added before each ID after the
        // first. So "a","b","c" gives ids=a,b,c, and no IDs give an empty value.
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        urlBuilder.addQuery("ids", sb.toString());

        Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }

        HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.DELETE);
        request.setURL(urlBuilder);
        request.putHeader("lockId", lockID);

        // The result holds None on success, so callers only need to inspect the Err side.
        return this.api.getResponseObject(request.prepare(), NoneReponseFactory.factory());
    }
}
