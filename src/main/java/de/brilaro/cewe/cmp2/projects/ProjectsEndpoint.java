/*
 * Client for the projects collection of the service: it lists, fetches, creates, updates and
 * deletes projects, and hands out sub-endpoints for a single project's files, lock hint, photos
 * and previews. Every request method follows the same steps. It gets the service base URL, appends
 * this endpoint's full path and optionally a project id, and gets an authenticated request. It
 * then sets the method, URL and any body or header, and lets the API run the request and parse the
 * reply with a factory. The first failure in that chain is returned as an Err and later steps are
 * skipped.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.files.ProjectFilesEndpoint;
import de.brilaro.cewe.cmp2.projects.lockHint.ProjectLockHintEndpoint;
import de.brilaro.cewe.cmp2.projects.photos.ProjectPhotosEndpoint;
import de.brilaro.cewe.cmp2.projects.previews.ProjectPreviewsEndpoint;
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

public class ProjectsEndpoint extends APIEndpoint {

    /**
     * Each sub-endpoint gets this endpoint as parent, the project id and a fixed last segment, so
     * its path extends this one.
     */
    public ProjectFilesEndpoint files(@Nonnull String id) {
        return new ProjectFilesEndpoint(api, this, id, "files");
    }

    public ProjectLockHintEndpoint lockHint(@Nonnull String id) {
        return new ProjectLockHintEndpoint(api, this, id, "lockHint");
    }

    public ProjectPhotosEndpoint photos(@Nonnull String id) {
        return new ProjectPhotosEndpoint(api, this, id, "photos");
    }

    public ProjectPreviewsEndpoint previews(@Nonnull String id) {
        return new ProjectPreviewsEndpoint(api, this, id, "previews");
    }

    public ProjectsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * The URL is resolved before the request builder, so a missing service URL fails without
     * asking for authentication.
     */
    public Result<List<CMPProject>, Err> get() {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }
        url.get().addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> doRequest = api.getAuthenticatedServiceRequest();
        if (doRequest.hasErr()) {
            return Result.err(doRequest.getErr());
        }
        doRequest.get().setMethod(Method.GET);
        doRequest.get().setURL(url.get());

        // listFactory expects the reply object to hold a projects array.
        return api.getResponseObject(doRequest.get().prepare(), CMPProject.listFactory());
    }

    public Result<CMPProject, Err> get(@Nonnull String projectId) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }
        url.get().addPath(getFullPath());
        // The project id is appended after the collection path to address one project.
        url.get().addPath(projectId);
        url.get().removeSeparator();

        Result<HTTPRequestBuilder, Err> doRequest = api.getAuthenticatedServiceRequest();
        if (doRequest.hasErr()) {
            return Result.err(doRequest.getErr());
        }
        doRequest.get().setMethod(Method.GET);
        doRequest.get().setURL(url.get());

        return api.getResponseObject(doRequest.get().prepare(), CMPProject.factory());
    }

    public Result<CMPProject, Err> post(@Nonnull CMPNewProject project) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }
        url.get().addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> doRequest = api.getAuthenticatedServiceRequest();
        if (doRequest.hasErr()) {
            return Result.err(doRequest.getErr());
        }
        doRequest.get().setMethod(Method.POST);
        doRequest.get().setURL(url.get());
        // The body is the CMPNewProject JSON, which can include the lock hint and, for a copied
        // project, the lock id.
        doRequest.get().setBody(HTTPBody.createFromJSON(project.toJSON().toString()));

        return api.getResponseObject(doRequest.get().prepare(), CMPProject.factory());
    }

    public Result<CMPProject, Err> put(@Nonnull String projectId, @Nonnull CMPUpdateProject updateProject, @Nonnull String lockId) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }
        url.get().addPath(getFullPath());
        url.get().addPath(projectId);
        url.get().removeSeparator();

        Result<HTTPRequestBuilder, Err> doRequest = api.getAuthenticatedServiceRequest();
        if (doRequest.hasErr()) {
            return Result.err(doRequest.getErr());
        }
        doRequest.get().setMethod(Method.PUT);
        doRequest.get().setURL(url.get());
        // The lock id travels in the lockId header here. A CMPUpdateProject built from a
        // CMPProject clears its own lock id, so the body does not carry it as well.
        doRequest.get().setBody(HTTPBody.createFromJSON(updateProject.toJSON().toString()));
        doRequest.get().putHeader("lockId", lockId);

        return api.getResponseObject(doRequest.get().prepare(), CMPProject.factory());
    }

    /**
     * Sends no body and parses the reply with NoneReponseFactory, so success carries no data.
     */
    public Result<None, Err> delete(@Nonnull String projectId, @Nonnull String lockId) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }
        url.get().addPath(getFullPath());
        url.get().addPath(projectId);
        url.get().removeSeparator();

        Result<HTTPRequestBuilder, Err> doRequest = api.getAuthenticatedServiceRequest();
        if (doRequest.hasErr()) {
            return Result.err(doRequest.getErr());
        }
        doRequest.get().setMethod(Method.DELETE);
        doRequest.get().setURL(url.get());
        doRequest.get().putHeader("lockId", lockId);

        return api.getResponseObject(doRequest.get().prepare(), NoneReponseFactory.factory());
    }

}
