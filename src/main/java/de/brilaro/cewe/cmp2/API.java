/*
 * Holds the client credentials, works out the service base URL and builds the HTTP requests and
 * URLs that the endpoint objects below need, since each endpoint is created with a reference to
 * this instance. The base URL comes from the static override first, then from the cached
 * discovered URI, and otherwise from a discovery GET whose answer is cached on the instance.
 * Authenticated variants add the session's cldId and return an UNAUTHORIZED APIError inside the
 * Result when there is no usable session, rather than throwing. The getResponseObject overloads
 * run a prepared request, turn error statuses into APIError values and then parse the body.
 */
package de.brilaro.cewe.cmp2;

import de.brilaro.cewe.cmp2.account.AccountEndpoint;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.photoAlbums.PhotoAlbumsEndpoint;
import de.brilaro.cewe.cmp2.photoEvents.PhotoEventsEndpoint;
import de.brilaro.cewe.cmp2.photos.PhotosEndpoint;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.ProjectsEndpoint;
import de.brilaro.cewe.cmp2.system.SystemEndpoint;
import de.brilaro.cewe.cmp2.textResources.TextResourcesEndpoint;
import de.brilaro.cewe.cmp2.tradingPartners.TradingPartnersEndpoint;
import de.brilaro.core.concurrent.ReferenceMap;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.None;
import std.Result;
import std.datasource.DSErr;

public class API {

    /**
     * Static, so it is shared by every API instance; when it is non-null, getServiceURL returns it
     * before looking at any discovered or overridden per-instance URI.
     */
    public static String apiURLOverride;
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * 0001-01-01 in ms as UTC value.
     */
    public static final long MISSING_TIMESTAMP_DEFAULT = DateTime.forDateOnly(1, 1, 1).getMilliseconds(UTC);
    /**
     * Static and shared by all API instances in the process, keyed by String.
     */
    public static final ReferenceMap<String, CMPProject> projectReferences = new ReferenceMap<>();
    private final String HEADER_APIACCESSKEY = "apiAccessKey";
    private final String HEADER_CLIENTVERSION = "clientVersion";
    public final String HEADER_LOCKID = "lockId";
    /**
     * Each endpoint has a null parent and a single path segment, so APIEndpoint.getFullPath on
     * account yields just ["account"].
     */
    public final AccountEndpoint account = new AccountEndpoint(this, null, "account");
    public final PhotoAlbumsEndpoint photoAlbums = new PhotoAlbumsEndpoint(this, null, "photoAlbums");
    public final PhotoEventsEndpoint photoEvents = new PhotoEventsEndpoint(this, null, "photoEvents");
    public final PhotosEndpoint photos = new PhotosEndpoint(this, null, "photos");
    public final ProjectsEndpoint projects = new ProjectsEndpoint(this, null, "projects");
    public final TextResourcesEndpoint textResources = new TextResourcesEndpoint(this, null, "textResources");
    public final TradingPartnersEndpoint tradingPartners = new TradingPartnersEndpoint(this, null, "tradingPartners");
    public final SystemEndpoint system = new SystemEndpoint(this, null, "system");
    /**
     * Cache of the discovery result; null means the next getServiceURL call without an override
     * sends a discovery request; cleared by getServiceURL(true) and set directly by
     * overrideServiceUrl.
     */
    @Nullable
    private String discoveredUri = null;
    @Nonnull
    private String apiKey;
    @Nonnull
    private String clientVersion;
    @Nonnull
    private String discoveryUrl;
    private Client client;
    @Nullable
    private CMPSession session = null;

    /**
     * The strings and cached URI are shared as they are, the client goes through Client's copy
     * constructor, and the session is rebuilt from its raw JSON instead of reusing the same
     * CMPSession object.
     */
    public API(@Nonnull API other) {
        this.apiKey = other.apiKey;
        this.clientVersion = other.clientVersion;
        this.discoveredUri = other.discoveredUri;
        this.discoveryUrl = other.discoveryUrl;
        client = other.client != null ? new Client(other.client) : null;
        session = other.session != null ? new CMPSession(other.session.getRawJSON()) : null;
    }

    public API(@Nonnull String apiKey, @Nonnull String clientVersion, @Nullable String discoveryUrl) {
        this.apiKey = apiKey;
        this.clientVersion = clientVersion;
        // A null discoveryUrl falls back to the built-in default discovery endpoint.
        this.discoveryUrl = discoveryUrl == null ? "https://api.discovery-host.example/discovery/discover" : discoveryUrl;
    }

    public API(@Nonnull String apiKey, @Nonnull String clientVersion) {
        this(apiKey, clientVersion, null);
    }

    @Nullable
    public CMPSession getSession() {
        return session;
    }

    public void setSession(@Nullable CMPSession session) {
        this.session = session;
    }

    public @Nonnull
    HTTPRequestBuilder getServiceRequest() {
        return getServiceRequest(true);
    }

    /**
     * Every request carries the API key and client version headers, has 30-second connect and
     * read/write timeouts, and has forced timeouts switched on.
     */
    public @Nonnull
    HTTPRequestBuilder getServiceRequest(boolean withAcceptHeaders) {
        HTTPRequestBuilder req = new HTTPRequestBuilder();
        req.putHeader(HEADER_APIACCESSKEY, apiKey);
        req.putHeader(HEADER_CLIENTVERSION, clientVersion);
        // The JSON Accept header and the compression header are left out when the caller passes
        // false.
        if (withAcceptHeaders) {
            req.putHeader("Accept", "application/json");
            req.putHeader("Accept-Encoding", "gzip", "deflate");
        }
        req.setConnectionTimeout(30, TimeUnit.SECONDS);
        req.setReadWriteTimeout(30, TimeUnit.SECONDS);
        req.setForceTimeout(true);
        return req;
    }

    public Result<HTTPRequestBuilder, Err> getAuthenticatedServiceRequest() {
        return getAuthenticatedServiceRequest(true);
    }

    /**
     * Builds on the unauthenticated request and adds the session's cldId as a header; a missing
     * session or an empty cldId gives an error Result instead.
     */
    public Result<HTTPRequestBuilder, Err> getAuthenticatedServiceRequest(boolean withAcceptHeaders) {
        HTTPRequestBuilder req = getServiceRequest(withAcceptHeaders);
        // The field is read once into a local so the null check and the later use see the same
        // session even if setSession runs in between.
        CMPSession session = this.session;
        if (session == null || session.getSession().getCldId().isEmpty()) {
            JSONObject supportInfo = new JSONObject();
            supportInfo.put("Info", "cldId is nil or empty.");

            return Result.err(new APIError(APIError.Cause.UNAUTHORIZED, supportInfo));
        }

        req.putHeader("cldId", session.getSession().getCldId());
        return Result.ok(req);
    }

    /**
     * Passing true drops the cached URI, so the call below sends a fresh discovery request unless
     * the static override is set.
     */
    public synchronized Result<URLBuilder, Err> getServiceURL(boolean reloadDiscovery) {
        if (reloadDiscovery) {
            discoveredUri = null;
        }
        return getServiceURL();

    }

    /**
     * Synchronized so two callers on the same instance cannot run discovery at the same time; the
     * second caller finds the URI already cached.
     */
    public synchronized Result<URLBuilder, Err> getServiceURL() {
        if (apiURLOverride != null) {
            return Result.ok(new URLBuilder(apiURLOverride));
        }
        if (discoveredUri != null) {
            return Result.ok(new URLBuilder(discoveredUri));
        }
        URLBuilder discUri = new URLBuilder(discoveryUrl);
        discUri.addQuery("apiVersionHint", "2.0");

        // Discovery uses the unauthenticated request, so no session is needed; CMPDiscovery reads
        // the "url" field from the JSON answer.
        Result<CMPDiscovery, Err> maybeDiscovered =
                getResponseObject(getServiceRequest().setURL(discUri.buildURL()).setMethod(Method.GET).prepare(), CMPDiscovery.factory());
        // On failure nothing is cached, so the next call tries discovery again.
        if (maybeDiscovered.hasErr()) {
            return Result.castErr(maybeDiscovered);
        }

        discoveredUri = maybeDiscovered.get().getUrl();
        return Result.ok(new URLBuilder(discoveredUri));
    }

    /**
     * Resolves the base URL before the session check, so a call without a session can still
     * trigger a discovery request before it fails as UNAUTHORIZED; on success the URL gets cldId
     * and clientVersion query parameters.
     */
    public synchronized Result<URLBuilder, Err> getAuthenticatedServiceURL() {
        Result<URLBuilder, Err> maybeBaseBuilder = getServiceURL();
        if (maybeBaseBuilder.hasErr()) {
            return Result.castErr(maybeBaseBuilder);
        }
        URLBuilder uri = maybeBaseBuilder.get();
        CMPSession session = this.session;
        if (session == null || session.getSession().getCldId().isEmpty()) {
            JSONObject supportInfo = new JSONObject();
            supportInfo.put("Info", "cldId is nil or empty.");
            return Result.err(new APIError(APIError.Cause.UNAUTHORIZED, supportInfo));
        }

        uri.addQuery("cldId", session.getSession().getCldId());
        uri.addQuery("clientVersion", clientVersion);
        return Result.ok(uri);
    }

    /**
     * Transport failures are passed through as they are; an error status becomes the APIError from
     * mapResponseError; a body the factory cannot parse, or a missing body, gives UNEXPECTED_JSON
     * with support info taken from the response.
     */
    public <T> Result<T, Err> getResponseObject(HTTPRequest request, CMPResponseFactory<T> factory) {
        Result<HTTPResponse<String>, HTTPErr> response = HTTPRequestBuilder.asText(request);
        if (response.hasErr()) {
            return Result.castErr(response);
        }

        HTTPResponse<String> returnedContent = response.get();
        Result<None, APIError> mappedResponse = APIError.mapResponseError(returnedContent);

        if (mappedResponse.hasErr()) {
            return Result.castErr(mappedResponse);
        }

        if (returnedContent.getResponseContent().isPresent()) {
            String value = returnedContent.getResponseContent().get();
            try {

                return Result.ok(factory.instance(value));
            } catch (JSONException e) {
                return Result.err(new APIError(APIError.Cause.UNEXPECTED_JSON, e, APIError.getSupportInfo(returnedContent)));
            }
        } else {
            return Result.err(new APIError(APIError.Cause.UNEXPECTED_JSON, APIError.getSupportInfo(returnedContent)));
        }
    }

    /**
     * Streaming variant: the reader consumes the body inside execute, before the status is
     * checked, but a mapped status error still takes precedence over whatever the reader produced.
     */
    public <Res> Result<Res, Err> getResponseObject(HTTPRequest request, ExceptionalFunction<Result<Res, Err>, InputStream, IOException> reader) {
        Result<HTTPResponse<Result<Res, Err>>, HTTPErr> response = request.execute((httpResponse, body) -> reader.apply(body));
        if (response.hasErr()) {
            return Result.castErr(response);
        }
        HTTPResponse<Result<Res, Err>> returnedContent = response.get();
        Result<None, APIError> mappedResponse = APIError.mapResponseError(returnedContent);

        if (mappedResponse.hasErr()) {
            return Result.castErr(mappedResponse);
        }
        // With no content, a DSErr of type NoData is returned; otherwise the reader's own Result
        // is returned unchanged.
        return returnedContent.getResponseContent().getOrDefault(() ->
            Result.err(new DSErr(DSErr.DSErrType.NoData))
        );

    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    /**
     * Replaces the cached discovery result; passing null makes the next getServiceURL call run
     * discovery again.
     */
    public void overrideServiceUrl(@Nullable String discoveredUrl) {
        this.discoveredUri = discoveredUrl;
    }

}
