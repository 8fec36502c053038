/*
 * Creates a session through single sign-on by POSTing a CMPXTCILogin as JSON to this endpoint's
 * full path. The response is parsed into a CMPSession by CMPSession.factory.
 */
package de.brilaro.cewe.cmp2.account.sso.session;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

public class AccountSSOSessionEndpoint extends APIEndpoint {

    public AccountSSOSessionEndpoint(@Nonnull final API api,final @Nullable APIEndpoint parent,
                                     final @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * No authentication is attached, because the plain service request builder is used. If the
     * base service URL cannot be obtained, its error is returned and no request is built;
     * otherwise whatever api.getResponseObject yields is returned as is.
     */
    public Result<CMPSession, Err> post(final @Nonnull CMPXTCILogin login) {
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

        return api.getResponseObject(requestBuilder.prepare(), CMPSession.factory());

    }
}
