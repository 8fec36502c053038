/*
 * Sends GET, POST and DELETE requests to this endpoint's full path for connecting an account
 * through single sign-on. Each method first asks the API for the base service URL and returns that
 * error unchanged if it fails. It then appends getFullPath, picks a plain or authenticated request
 * builder, and sets the method and URL. Finally it hands the prepared request to
 * api.getResponseObject with a factory that turns the response body into the result type. GET can
 * run with or without authentication, POST is sent with the plain builder and DELETE with the
 * authenticated one.
 */
package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

public class AccountSSOConnectEndpoint extends APIEndpoint {

    public AccountSSOConnectEndpoint(final @Nonnull API api,final @Nullable APIEndpoint parent,
                                     final @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }


    /**
     * When auth is true and the API cannot supply an authenticated request builder, that error is
     * returned before any request is built. Otherwise the response body is parsed into
     * CMPSSOConnected, whose connected value may be null.
     */
    public Result<CMPSSOConnected, Err> get(boolean auth) {
        Result<URLBuilder, Err> serviceURLOpt = api.getServiceURL();
        if (serviceURLOpt.hasErr()) {
            return Result.err(serviceURLOpt.getErr());
        }

        URLBuilder urlBuilder = serviceURLOpt.get();
        urlBuilder.addPath(getFullPath());

        HTTPRequestBuilder requestBuilder;
        if (auth) {
            Result<HTTPRequestBuilder, Err> authenticatedServiceRequest = api.getAuthenticatedServiceRequest();
            if (authenticatedServiceRequest.hasErr()) {
                return Result.err(authenticatedServiceRequest.getErr());
            }
            requestBuilder = authenticatedServiceRequest.get();
        } else {
            requestBuilder = api.getServiceRequest();
        }

        requestBuilder.setMethod(Method.GET);
        requestBuilder.setURL(urlBuilder);

        return api.getResponseObject(requestBuilder.prepare(), CMPSSOConnected.factory());
    }

    /**
     * The login's toJSON output becomes the body: CMPSSOLoginWithPassword sends login and
     * password, and CMPSSOLoginWithToken sends login and refreshToken. No authentication is
     * attached, and the result is produced by NoneReponseFactory, so a success carries None.
     */
    public Result<None, Err> post(final @Nonnull CMPSSOLogin login) {
        Result<URLBuilder, Err> serviceURLOpt = api.getServiceURL();
        if (serviceURLOpt.hasErr()) {
            return Result.err(serviceURLOpt.getErr());
        }

        URLBuilder urlBuilder = serviceURLOpt.get();
        urlBuilder.addPath(getFullPath());

        HTTPRequestBuilder requestBuilder = api.getServiceRequest();
        requestBuilder.setMethod(Method.POST);
        requestBuilder.setURL(urlBuilder);
        requestBuilder.setBody(HTTPBody.createFromJSON(login.toJSON().toString()));
        return api.getResponseObject(requestBuilder.prepare(), NoneReponseFactory.factory());
    }

    /**
     * Requires authentication: if the API cannot provide an authenticated builder, its error is
     * returned and no request is prepared. A success carries None via NoneReponseFactory.
     */
    public Result<None, Err> delete() {
        Result<URLBuilder, Err> serviceURLOpt = api.getServiceURL();
        if (serviceURLOpt.hasErr()) {
            return Result.err(serviceURLOpt.getErr());
        }

        URLBuilder urlBuilder = serviceURLOpt.get();
        urlBuilder.addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> authenticatedServiceRequest = api.getAuthenticatedServiceRequest();
        if (authenticatedServiceRequest.hasErr()) {
            return Result.err(authenticatedServiceRequest.getErr());
        }
        HTTPRequestBuilder requestBuilder = authenticatedServiceRequest.get();

        requestBuilder.setMethod(Method.DELETE);
        requestBuilder.setURL(urlBuilder);
        return api.getResponseObject(requestBuilder.prepare(), NoneReponseFactory.factory());
    }
}
