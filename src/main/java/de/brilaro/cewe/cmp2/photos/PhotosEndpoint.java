/*
 * Client for the photos resource, holding the all, sync and upload endpoints under its own path
 * segment. Both get methods follow the same steps: fetch the service base URL, append this
 * endpoint's full path and the id, obtain an authenticated request, set GET and pass the prepared
 * request with a response factory to api.getResponseObject. An error from the URL or request step
 * is returned at once as Result.err, so nothing is sent.
 */
package de.brilaro.cewe.cmp2.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.photos.all.AllPhotosEndpoint;
import de.brilaro.cewe.cmp2.photos.sync.SyncEndpoint;
import de.brilaro.cewe.cmp2.photos.upload.PhotosUploadEndpoint;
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

public class PhotosEndpoint extends APIEndpoint {

    /**
     * Each constant pairs the string sent as the size query value with a pixel size, where -1
     * marks variants with no fixed size; SizeHd sends "hd" and reports 1280.
     */
    public enum PhotoSize {
        Size100("100", 100),
        Size300("300", 300),
        Size720("720", 720),
        Size1000("1000", 1000),
        Size1280("1280", 1280),
        Size2000("2000", 2000),
        SizeMinHeight100("minHeight100", -1),
        SizeMinHeight300("minHeight300", -1),
        SizeSd("sd", 640),
        SizeHd("hd", 1280),
        SizeFhd("fhd", 1920),
        SizeDownload("download", -1);

        @Nullable
        private String value;

        private int size;

        PhotoSize(String value, int size) {
            this.value = value;
            this.size = size;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        public int getSize(){
            return size;
        }


        /**
         * SizeMinHeight100, SizeMinHeight300 and SizeDownload carry -1, so they return false.
         */
        public boolean hasFixedSize(){
            return size >= 0;
        }
    }


    /**
     * Field initializers run after the super constructor returns, so api and this are already set
     * when these child endpoints are built.
     */
    public final AllPhotosEndpoint all = new AllPhotosEndpoint(api, this, "all");
    public final SyncEndpoint sync = new SyncEndpoint(api, this, "sync");
    public final PhotosUploadEndpoint upload = new PhotosUploadEndpoint(api, this, "upload");

    public PhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String mySegment) {
        super(api, parent, mySegment);


    }

    /**
     * Fetches the photo's metadata and parses the body with CMPPhoto.factory.
     */
    public Result<CMPPhoto, Err> get(@Nonnull String id) {
        Result<URLBuilder, Err> urlRes = api.getServiceURL();
        if (urlRes.hasErr()) {
            return Result.err(urlRes.getErr());
        }

        URLBuilder url = urlRes.get();
        url.addPath(getFullPath());
        url.addPath(id);

        Result<HTTPRequestBuilder, Err> reqRes = api.getAuthenticatedServiceRequest();
        if (reqRes.hasErr()) {
            return Result.err(reqRes.getErr());
        }

        HTTPRequestBuilder req = reqRes.get();
        req.setMethod(Method.GET);
        req.setURL(url);

        return api.getResponseObject(req.prepare(), CMPPhoto.factory());
    }

    /**
     * Fetches the file itself; the path ends in id and extension joined by a dot, e.g. "abc" and
     * "jpg" give "abc.jpg".
     */
    public <Res>Result<Res, Err> get(@Nonnull String id, @Nonnull String extension, @Nonnull PhotoSize photoSize,@Nonnull ExceptionalFunction<Result<Res, Err>, InputStream, IOException> streamFactory) {
        Result<URLBuilder, Err> urlRes = api.getServiceURL();
        if (urlRes.hasErr()) {
            return Result.err(urlRes.getErr());
        }

        URLBuilder url = urlRes.get();
        url.addPath(getFullPath());
        // add extension
        url.addPath(id+"."+extension);
        url.removeSeparator();


        // Every PhotoSize constant has a non-null value, so the size parameter is sent for each of
        // them.
        if(photoSize.getValue() != null){
            url.addQuery("size",photoSize.getValue());
        }

        Result<HTTPRequestBuilder, Err> reqRes = api.getAuthenticatedServiceRequest(false);
        if (reqRes.hasErr()) {
            return Result.err(reqRes.getErr());
        }

        HTTPRequestBuilder req = reqRes.get();
        req.setMethod(Method.GET);
        req.setURL(url);

        // The caller's streamFactory turns the response stream into the result, so the caller
        // decides how the body is read.
        return api.getResponseObject(req.prepare(), streamFactory);
    }

}
