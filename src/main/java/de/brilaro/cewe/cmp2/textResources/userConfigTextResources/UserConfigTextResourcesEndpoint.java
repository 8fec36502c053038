/*
 * Fetches the salutation text resources for a locale, using the plain, unauthenticated service
 * request. get adds a fixed salutation segment to this endpoint's path and adds the locale query.
 * It then sends a GET and parses the reply into a list of CMPTextResourceSalutation entries.
 */
package de.brilaro.cewe.cmp2.textResources.userConfigTextResources;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

public class UserConfigTextResourcesEndpoint extends APIEndpoint {


    private static final String SALUTATION = "salutation";
    private static final String AUTOUPLOAD = "autoupload";

    public UserConfigTextResourcesEndpoint(@Nonnull API api, @Nullable APIEndpoint parent,
                               @Nonnull String pathSegment) {
        super(api, parent, pathSegment);
    }

    public Result<List<CMPTextResourceSalutation>, Err> get(String language) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder uRLBuilder = url.get();
        uRLBuilder.addPath(getFullPath());
        // This segment is added after getFullPath(), so "salutation" is always the last path
        // element, and the locale query follows it.
        uRLBuilder.addPath(SALUTATION);
        uRLBuilder.addQuery("locale", language);

        HTTPRequestBuilder request = api.getServiceRequest();
        request.setMethod(Method.GET);
        request.setURL(uRLBuilder);

        return api.getResponseObject(request.prepare(), CMPTextResourceSalutation.factory());
    }

}
