/*
 * Fetches the available locales from the service with a plain GET request. It returns them parsed
 * into CMPLocale objects, or the first error met along the way.
 */
package de.brilaro.cewe.cmp2.account.cmpLocales;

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

public class CMPLocalesEndpoint extends APIEndpoint {
    public CMPLocalesEndpoint(@Nonnull API api, @Nullable APIEndpoint parentEndpoint, @Nonnull String path) {
        super(api, parentEndpoint, path);
    }

    /**
     * Gibt alle CMP-Sprachen mit Namen in der jeweiligen Sprache zurück.
     *
     * @return Einen {@link Result Result<List<CMPLocale>, Err>} mit den CMP-Sprachen.
     */
    public Result<List<CMPLocale>, Err> get() {
        Result<URLBuilder, Err> optionalServiceUrl = api.getServiceURL();
        // Without a service URL no request can be built, so the URL error is passed on unchanged
        // and no request is sent.
        if (optionalServiceUrl.hasErr()) {
            return Result.err(optionalServiceUrl.getErr());
        }
        URLBuilder serviceUrl = optionalServiceUrl.get();
        serviceUrl.addPath(getFullPath());

        // Unlike the logout call in SessionEndpoint, this uses getServiceRequest, which returns a
        // builder directly with no error case to handle.
        HTTPRequestBuilder httpRequestBuilder = api.getServiceRequest();
        httpRequestBuilder.setMethod(Method.GET);
        httpRequestBuilder.setURL(serviceUrl);

        return api.getResponseObject(httpRequestBuilder.prepare(), CMPLocale.factory());
    }
}
