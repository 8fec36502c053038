/*
 * Drives chunked photo uploads against the service's upload path. It can list pending uploads,
 * start one with post, fetch or delete one by client key, and send chunk data with put. Every
 * method builds its URL from the service base URL and this endpoint's full path, then gets an
 * authenticated request builder. The first setup error is returned unchanged. Replies are parsed
 * by a CMPPartialUpload factory; delete uses a factory that yields None. post and put log the
 * request body when the call fails, then return the error.
 */
package de.brilaro.cewe.cmp2.photos.upload;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

public class PhotosUploadEndpoint extends APIEndpoint {

    public PhotosUploadEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * Lists uploads without any query parameters. listFactory needs the reply to hold a photos
     * array.
     */
    public Result<List<CMPPartialUpload>, Err> get() {
        Result<URLBuilder, Err> builder = api.getServiceURL();
        if(builder.hasErr())
        {
            return Result.err(builder.getErr());
        }
        builder.get().addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> req = api.getAuthenticatedServiceRequest();
        if(req.hasErr())
        {
            return Result.err(req.getErr());
        }
        HTTPRequestBuilder requestBuilder = req.get();
        requestBuilder.setMethod(Method.GET);

        requestBuilder.setURL(builder.get());

        return api.getResponseObject(requestBuilder.prepare(), CMPPartialUpload.listFactory());
    }

    /**
     * The body starts as newUploadData.toJSON(). projectId and orderId are added only when info or
     * orderId is non-null, and info also sets the lockId header.
     */
    public Result<CMPPartialUpload, Err> post(@Nonnull CMPNewUpload newUploadData, @Nullable String orderId, @Nullable CMPProjectUploadInfo info) {
        Result<URLBuilder, Err> builder = api.getServiceURL();
        if(builder.hasErr())
        {
            return Result.err(builder.getErr());
        }
        builder.get().addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> req = api.getAuthenticatedServiceRequest();
        if(req.hasErr())
        {
            return Result.err(req.getErr());
        }
        HTTPRequestBuilder requestBuilder = req.get();
        requestBuilder.setMethod(Method.POST);

        requestBuilder.setURL(builder.get());

        JSONObject json = newUploadData.toJSON();

        // From the same info, the lock ID goes in a header and the project ID goes in the JSON
        // body.
        if(info != null) {
            requestBuilder.putHeader("lockId", info.getLockId());
            json.put("projectId", info.getProjectId());
        }

        if(orderId != null) {
            json.put("orderId", orderId);
        }

        // The JSON is turned into a string here, so any field put into json after this line would
        // not reach the request.
        requestBuilder.setBody(HTTPBody.createFromJSON(json.toString()));
        HTTPRequest request = requestBuilder.prepare();

        Result<CMPPartialUpload, Err> result = api.getResponseObject(request, CMPPartialUpload.factory());
        if(result.hasErr()) {
            // The log holds the full JSON body, including any orderId and projectId, and the error
            // is still returned to the caller.
            Log.e(getClass(), String.format("PhotoPost failed - Content: %s", request.getBody().toString()));
        }
        return result;
    }

    public Result<CMPPartialUpload, Err> get(@Nonnull String clientKey) {
        Result<URLBuilder, Err> builder = api.getServiceURL();
        if(builder.hasErr())
        {
            return Result.err(builder.getErr());
        }
        builder.get().addPath(getFullPath());
        // The client key becomes the last path segment, so the upload is addressed by its key and
        // not by a query.
        builder.get().addPath(clientKey).removeSeparator();

        Result<HTTPRequestBuilder, Err> req = api.getAuthenticatedServiceRequest();
        if(req.hasErr())
        {
            return Result.err(req.getErr());
        }
        HTTPRequestBuilder requestBuilder = req.get();
        requestBuilder.setMethod(Method.GET);

        requestBuilder.setURL(builder.get());

        return api.getResponseObject(requestBuilder.prepare(), CMPPartialUpload.factory());
    }

    /**
     * Sends one chunk as a multipart form with three parts. A file part named data is streamed
     * from producer, a contentType field carries the chunk's MIME type, and an orderId field is
     * added if given. Unlike post, info adds only the lockId header; its project ID is not sent.
     */
    public <T> Result<CMPPartialUpload, Err> put(@Nonnull String clientKey, @Nullable String orderId, @Nullable CMPProjectUploadInfo info, CMPNewChunk newChunkData, HTTPBody.MultipartStreamProducer<T> producer) {
        Result<URLBuilder, Err> builder = api.getServiceURL();
        if(builder.hasErr())
        {
            return Result.err(builder.getErr());
        }
        builder.get().addPath(getFullPath());
        builder.get().addPath(clientKey).removeSeparator();

        Result<HTTPRequestBuilder, Err> req = api.getAuthenticatedServiceRequest();
        if(req.hasErr())
        {
            return Result.err(req.getErr());
        }
        HTTPRequestBuilder requestBuilder = req.get();
        requestBuilder.setMethod(Method.PUT);

        requestBuilder.setURL(builder.get());

        // The chunk length is declared for the streamed part together with the producer, and it is
        // not compared here with the bytes the producer writes.
        HTTPBody.HTTPMultipartBuilder body = HTTPBody.createFormMultiPart()
                .addFileStreamProducer("data", producer, newChunkData.getChunkSize(), "data", "application/octet-stream");
        body.addText("contentType", newChunkData.getMimeType());

        if(info != null) {
            requestBuilder.putHeader("lockId", info.getLockId());
        }

        if(orderId != null) {
            body.addText("orderId", orderId);
        }

        // finish() builds the body once all text fields are added, so any new addText call must
        // come before this line.
        requestBuilder.setBody(body.finish());
        HTTPRequest request = requestBuilder.prepare();

        Result<CMPPartialUpload, Err> result = api.getResponseObject(request, CMPPartialUpload.factory());
        if(result.hasErr()) {
            // Logs the request body on failure and returns the error Result unchanged.
            Log.e(getClass(), String.format("PhotoUpload failed - Content: %s", request.getBody().toString()));
        }
        return result;
    }

    /**
     * Deletes the upload with this client key. Success carries no data, because NoneReponseFactory
     * turns the reply into None.
     */
    public Result<None, Err> delete(@Nonnull String clientKey) {
        Result<URLBuilder, Err> builder = api.getServiceURL();
        if(builder.hasErr())
        {
            return Result.err(builder.getErr());
        }
        builder.get().addPath(getFullPath());
        builder.get().addPath(clientKey).removeSeparator();

        Result<HTTPRequestBuilder, Err> req = api.getAuthenticatedServiceRequest();
        if(req.hasErr())
        {
            return Result.err(req.getErr());
        }
        HTTPRequestBuilder requestBuilder = req.get();
        requestBuilder.setMethod(Method.DELETE);

        requestBuilder.setURL(builder.get());

        return api.getResponseObject(requestBuilder.prepare(), NoneReponseFactory.factory());
    }

}
