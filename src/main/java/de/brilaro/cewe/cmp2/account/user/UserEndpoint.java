/*
 * Registers a new user: post sends a CMPNewUser as JSON to this endpoint's full path without
 * authentication and parses the answer into a CMPSession. The constructor also builds the
 * resetPassword child with this object as parent and the segment "resetPassword", so the child
 * exists as soon as the user endpoint does.
 */
package de.brilaro.cewe.cmp2.account.user;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.account.user.resetPassword.ResetPasswordEndpoint;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

public class UserEndpoint extends APIEndpoint {

    public final ResetPasswordEndpoint resetPassword;

    public UserEndpoint(final @Nonnull API api,final @Nullable APIEndpoint parent, final @Nonnull String pathSegment) {
        super(api, parent, pathSegment);
        resetPassword = new ResetPasswordEndpoint(this.api, this, "resetPassword");
    }

    /**
     * Returns the base URL error unchanged if the service URL is unavailable. Otherwise it returns
     * whatever api.getResponseObject yields for the prepared POST request.
     */
    public Result<CMPSession, Err> post(final @Nonnull CMPNewUser newUser) {
        Result<URLBuilder, Err> serviceURLOpt = api.getServiceURL();
        if (serviceURLOpt.hasErr()) {
            return Result.err(serviceURLOpt.getErr());
        }

        URLBuilder urlBuilder = serviceURLOpt.get();
        urlBuilder.addPath(getFullPath());

        HTTPRequestBuilder requestBuilder = api.getServiceRequest();
        requestBuilder.setMethod(Method.POST);
        requestBuilder.setURL(urlBuilder);
        requestBuilder.setBody(HTTPBody.createFromJSON(newUser.toJSON().toString()));
        return api.getResponseObject(requestBuilder.prepare(), CMPSession.factory());
    }
}
