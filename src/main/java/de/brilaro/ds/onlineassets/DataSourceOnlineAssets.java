/*
 * Exposes online assets as a data source with the id onlineassets and declares the queries,
 * isolation levels, abstractions and projections it supports. execute rejects isolation levels
 * other than None and Default, then hands the caller's function a new transaction built from this
 * source and the shared CWClient. getApiURL is a static, blocking lookup that fetches a JSON
 * document from the fixed discovery address and returns its base-url field, turning HTTP status
 * codes and parse failures into DSErr results instead of throwing.
 */
package de.brilaro.ds.onlineassets;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.net.HttpURLConnection;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DSErr.DSErrType;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSImageThumbnails;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.Capabilities;
import std.datasource.cts.Capabilities.Cap;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class DataSourceOnlineAssets implements DataSource {

    public static final String ID = "onlineassets";
    /**
     * The Url getting the current ontologies api link.
     */
    private static final String DISCOVERY_URL = "https://dlp.assets.example/dlp-api.json";
    /**
     * Shared by every transaction this source creates; it is set once in the constructor.
     */
    private final CWClient mCWClient;
    /**
     * Built once per instance and returned as is by getCapabilities; the isolation levels listed
     * here must match the two that execute accepts.
     */
    private final Capabilities capabilities = Capabilities.CapabilitiesBuilder
            .declare()
            .addQuery(Cap.guaranteed(Queries.getMaster(QueryByFilterId.class))).addQuery(
                    Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addIsolation(Cap.guaranteed(IsolationLevel.None))
            .addIsolation(Cap.guaranteed(IsolationLevel.Default))
            .addAbstraction(Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Cap.guaranteed(DSImageThumbnails.class))
            .addAbstraction(Cap.guaranteed(DSRemote.class)).addProjection(Cap.guaranteed(DTId.class))
            .addProjection(Cap.guaranteed(DTParentId.class)).addProjection(Cap.guaranteed(DTLastMod.class))
            .addProjection(Cap.guaranteed(DTEntryType.class)).addProjection(Cap.guaranteed(DTRevision.class)).create();

    public DataSourceOnlineAssets(CWClient cwClient) {
        mCWClient = cwClient;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> f) {
        // Only None and Default are served, matching the declared capabilities; any other level
        // fails before a transaction exists, so f is not called.
        if (isolationLevel != IsolationLevel.None && isolationLevel != IsolationLevel.Default) {
            return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
        }

        // Each call gets a fresh transaction, and whatever f returns, ok or error, is passed back
        // unchanged.
        return f.apply(new DataSourceOnlineAssetsTransaction(this, mCWClient));
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Returns the current URL for the api request of online assets.
     *
     * @return the base url, or an error
     */
    public static Result<String, DSErr> getApiURL() {
        // Runs synchronously and reads the body as text; a transport failure lands in the else
        // branch at the end.
        Result<HTTPResponse<String>, HTTPErr> eRes = HTTPRequestBuilder
                .asText(new HTTPRequestBuilder().setURL(new URLBuilder(DISCOVERY_URL)).setMethod("GET").prepare());

        if (eRes.isOk()) {
            HTTPResponse<String> hRespTmp = eRes.get();
            DSErr dsErr = null;
            // Maps the status to an error kind: 200 and 201 go on to parsing, 400, 405, 411 and
            // 412 become ProtocolError, 401 AuthenticationDenied, 404 ResourceNotFound, 500 and
            // 503 ServiceUnavailable, and any other code, for example a 302 redirect,
            // ChannelError.
            switch (hRespTmp.getCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    // OK lets continue
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                case HttpURLConnection.HTTP_PRECON_FAILED:
                case HttpURLConnection.HTTP_BAD_METHOD:
                    dsErr = new DSErr(DSErrType.ProtocolError, hRespTmp.toString());
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    dsErr = new DSErr(DSErrType.AuthenticationDenied, hRespTmp.toString());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    dsErr = new DSErr(DSErrType.ResourceNotFound, hRespTmp.toString());
                    break;
                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    dsErr = new DSErr(DSErrType.ServiceUnavailable, hRespTmp.toString());
                    break;
                default:
                    dsErr = new DSErr(DSErrType.ChannelError, hRespTmp.toString());
                    break;
            }
            if (dsErr != null) {
                return Result.err(dsErr);
            }
            // if no errors exists:
            JSONObject jsonResponse = new JSONObject();
            try {
                // An empty body is reported as a channel error rather than handed to the JSON
                // parser.
                if (hRespTmp.getResponseContent().get().equals("")) {
                    return Result.err(new DSErr(DSErrType.ChannelError, eRes.getErr()));
                } else {
                    jsonResponse = new JSONObject(hRespTmp.getResponseContent().get());
                    // Only the base-url field is read; other fields in the discovery document are
                    // ignored.
                    String url = jsonResponse.optString("base-url");
                    if (url != null) {
                        return Result.ok(url);
                    } else
                        return Result.err(new DSErr(DSErrType.ChannelError, eRes.getErr()));
                }
            } catch (JSONException jsonEx) {
                // A body that is not valid JSON is reported as ServiceUnavailable, with the
                // response text attached.
                return Result.err(new DSErr(DSErrType.ServiceUnavailable, hRespTmp.toString()));
            }
        } else {
            // Reached when the request itself produced no HTTP response; the HTTP error is wrapped
            // as ChannelError.
            return Result.err(new DSErr(DSErrType.ChannelError, eRes.getErr()));
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * A no-op: the argument is discarded and nothing in this class stores it.
     */
    @Deprecated
    public void setCategoryId(String categoryId) {}

    /**
     * Also a no-op that discards its argument.
     */
    @Deprecated
    public void setProductType(String productType) {}

}
