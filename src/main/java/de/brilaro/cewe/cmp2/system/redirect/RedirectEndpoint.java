/*
 * Asks the service for a redirect URL of a given kind and returns it parsed as a CMPUrl. get puts
 * this endpoint's path on the service URL and adds the fixed client=webapp query and the type's
 * value. It then picks an authenticated or a plain request depending on the type and sends it as a
 * GET.
 */
package de.brilaro.cewe.cmp2.system.redirect;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

public class RedirectEndpoint extends APIEndpoint {
    public RedirectEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... pathSegments) {
        super(api, parent, pathSegments);
    }

    /**
     * Each constant maps a redirect kind to the value sent in the "type" query. Of the three, only
     * Register may be requested without authentication.
     */
    public enum RedirectType {
        Storage("storage"),
        Register("register"),
        Start("start");

        private String value;

        RedirectType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public boolean authenticationRequired() {
            return this != Register;
        }
    }

    public Result<CMPUrl, Err> get(RedirectType type) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder uRLBuilder = url.get();
        uRLBuilder.addPath(getFullPath());
        uRLBuilder.addQuery("client", "webapp");
        uRLBuilder.addQuery("type", type.getValue());

        HTTPRequestBuilder requestBuilder;
        // For Storage and Start, a failure to build the authenticated request returns its error
        // and nothing is sent. Register uses the plain service request, which has no error path
        // here.
        if (type.authenticationRequired()) {
            Result<HTTPRequestBuilder, Err> request = api.getAuthenticatedServiceRequest();
            if (request.hasErr()) {
                return Result.err(request.getErr());
            }
            requestBuilder = request.get();
        } else {
            requestBuilder = api.getServiceRequest();
        }

        requestBuilder.setMethod(Method.GET);
        requestBuilder.setURL(uRLBuilder);

        return api.getResponseObject(requestBuilder.prepare(), CMPUrl.factory());
    }
}
