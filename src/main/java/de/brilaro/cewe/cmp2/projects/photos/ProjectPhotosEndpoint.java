/*
 * Reads, adds and removes the photos attached to a project through the authenticated service API.
 * get, post and delete each follow the same sequence: get the service base URL, append this
 * endpoint's full path, get an authenticated request, set its method and URL, then pass the
 * prepared request to the API with a factory that turns the response text into the result. If
 * either the URL step or the request step fails, that Err is returned at once and nothing is sent.
 * post and delete both send the project lock ID in a lockId header. post sends the photo IDs as a
 * JSON body, while delete sends them as a query parameter.
 */
package de.brilaro.cewe.cmp2.projects.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.text.UtilText;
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

public class ProjectPhotosEndpoint extends APIEndpoint {
    public ProjectPhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint sup, @Nonnull String... path) {
        super(api, sup, path);
    }

    /**
     * Lists the project's photos, with CMPPhoto's list factory parsing the response text into a
     * List.
     */
    public Result<List<CMPPhoto>, Err> get() {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }
        final URLBuilder builder = srvURL.get();
        builder.addPath(getFullPath());
        final Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }
        final HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.GET);
        request.setURL(builder);
        return this.api.getResponseObject(request.prepare(), CMPPhoto.listFactory());
    }

    /**
     * @param lockID  for the project
     * @param photoID IDs of the photos
     */
    public Result<None, Err> post(@Nonnull String lockID, List<String> photoID) {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }
        final URLBuilder builder = srvURL.get();
        builder.addPath(getFullPath());
        final Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }
        final HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.POST);
        request.setURL(builder);
        request.putHeader("lockId", lockID);
        // The body has the shape {"ids":[...]}. For IDs "a" and "b" it is {"ids":["a","b"]}, and
        // an empty list gives an empty array.
        JSONArray jsonArray = new JSONArray();
        for (String id : photoID) {
            jsonArray.put(id);
        }
        JSONObject object = new JSONObject();
        object.put("ids", jsonArray);
        request.setBody(HTTPBody.createFromJSON(object.toString()));
        return this.api.getResponseObject(request.prepare(), NoneReponseFactory.factory());
    }

    public Result<None, Err> delete(@Nonnull String lockID, List<String> photoID) {
        final Result<URLBuilder, Err> srvURL = this.api.getServiceURL();
        if (srvURL.hasErr()) {
            return Result.err(srvURL.getErr());
        }
        final URLBuilder builder = srvURL.get();
        builder.addPath(getFullPath());
        // The IDs go into the query as one comma-separated value, so ["a","b"] becomes ids=a,b.
        // This DELETE sends no body.
        builder.addQuery("ids", UtilText.join(photoID, ','));
        final Result<HTTPRequestBuilder, Err> requestRes = this.api.getAuthenticatedServiceRequest();
        if (requestRes.hasErr()) {
            return Result.err(requestRes.getErr());
        }

        final HTTPRequestBuilder request = requestRes.get();
        request.setMethod(Method.DELETE);
        request.setURL(builder);
        request.putHeader("lockId", lockID);
        // The result holds None on success, so callers only need to inspect the Err side.
        return this.api.getResponseObject(request.prepare(), NoneReponseFactory.factory());

    }
}
