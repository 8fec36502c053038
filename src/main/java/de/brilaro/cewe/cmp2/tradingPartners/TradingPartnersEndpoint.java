/*
 * Lists trading partners by sending an unauthenticated GET to this endpoint's path with an
 * includeInactive query flag, then parses the reply into CMPTradingPartner objects. The
 * no-argument get calls the flagged version with false.
 */
package de.brilaro.cewe.cmp2.tradingPartners;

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

public class TradingPartnersEndpoint extends APIEndpoint {

    public TradingPartnersEndpoint(@Nonnull API api, @Nullable APIEndpoint parent,
                                   @Nonnull String pathSegment) {
        super(api, parent, pathSegment);
    }

    public Result<List<CMPTradingPartner>, Err> get() {
        return get(false);
    }

    public Result<List<CMPTradingPartner>, Err> get(boolean includeInactive) {
        Result<URLBuilder, Err> url = api.getServiceURL();
        if (url.hasErr()) {
            return Result.err(url.getErr());
        }

        URLBuilder uRLBuilder = url.get();
        uRLBuilder.addPath(getFullPath());
        // The flag is added to the query every time, including when it is false, so get() sends
        // includeInactive explicitly instead of leaving it out.
        uRLBuilder.addQuery("includeInactive", includeInactive);

        HTTPRequestBuilder request = api.getServiceRequest();
        request.setMethod(Method.GET);
        request.setURL(uRLBuilder);

        return api.getResponseObject(request.prepare(), CMPTradingPartner.factory());
    }
}
