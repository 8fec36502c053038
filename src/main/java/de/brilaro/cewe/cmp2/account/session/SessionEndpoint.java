package de.brilaro.cewe.cmp2.account.session;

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

public class SessionEndpoint extends APIEndpoint {
    public SessionEndpoint(@Nonnull API api, @Nullable APIEndpoint parentEndpoint, @Nonnull String path) {
        super(api, parentEndpoint, path);
    }

    /**
     * Erstellt eine neue Sitzung und führt so das Login aus.
     *
     * @param cmpLogin Das {@link CMPLogin CMPLogin} das die benötigten Informationen enthält.
     * @return Die {@link CMPSession CMPSession} in einem {@link Result Result<CMPSession, Err>}.
     */
    public Result<CMPSession, Err> post(@Nonnull CMPLogin cmpLogin) {
        Result<URLBuilder, Err> optionalServiceUrl = api.getServiceURL();
        if (optionalServiceUrl.hasErr()) {
            return Result.err(optionalServiceUrl.getErr());
        }
        URLBuilder serviceUrl = optionalServiceUrl.get();
        // Login uses an unauthenticated request, since no session exists yet.
        serviceUrl.addPath(getFullPath());

        HTTPRequestBuilder httpRequestBuilder = api.getServiceRequest();
        httpRequestBuilder.setMethod(Method.POST);
        httpRequestBuilder.setURL(serviceUrl);
        // The login fields and lifetime go in the JSON body.
        httpRequestBuilder.setBody(HTTPBody.createFromJSON(cmpLogin.toJSON().toString()));

        return api.getResponseObject(httpRequestBuilder.prepare(), CMPSession.factory());
    }

    /**
     * Löscht die aktuelle Sitzung (logout) und invalidiert den für die Sitzung verwendeten Refresh-Token.
     *
     * @return Einen leeren {@link Result Result<None, Err>}.
     */
    public Result<None, Err> delete() {
        // By default the refresh token is invalidated along with the session.
        return delete(true);
    }

    /**
     * Löscht die aktuelle Sitzung (logout) und invalidiert optional den für die Sitzung verwendeten Refresh-Token.
     *
     * @param invalidateRefreshToken Entscheidet ob der Refresh-Token invalidiert wird oder nicht.
     * @return Einen leeren {@link Result Result<None, Err>}.
     */
    public Result<None, Err> delete(boolean invalidateRefreshToken) {
        Result<URLBuilder, Err> optionalServiceUrl = api.getServiceURL();
        if (optionalServiceUrl.hasErr()) {
            return Result.err(optionalServiceUrl.getErr());
        }
        URLBuilder serviceUrl = optionalServiceUrl.get();
        serviceUrl.addPath(getFullPath());
        // The flag is sent as a query parameter, since a DELETE here carries no body.
        serviceUrl.addQuery("invalidateRefreshToken", invalidateRefreshToken);

        // Logout needs the current session; if no authenticated request can be built, its error is
        // returned and nothing is sent.
        Result<HTTPRequestBuilder, Err> optionalHttpRequestBuilder = api.getAuthenticatedServiceRequest();
        if (optionalHttpRequestBuilder.hasErr()) {
            return Result.err(optionalHttpRequestBuilder.getErr());
        }
        HTTPRequestBuilder httpRequestBuilder = optionalHttpRequestBuilder.get();
        httpRequestBuilder.setMethod(Method.DELETE);
        httpRequestBuilder.setURL(serviceUrl);

        return api.getResponseObject(httpRequestBuilder.prepare(), NoneReponseFactory.factory());
    }
}
