/*
 * Loads the design categories for an article from the online-assets categories endpoint and caches
 * them through TimedCache. getDesignCategories builds a cache token per article and client. On a
 * miss, fetchDesignCategories resolves the article's product type, builds the request URL, sends a
 * GET and turns each JSON array element into a DesignCategory. HTTP status codes and transport
 * errors become DSErr results instead of exceptions. An interruption during the cache call becomes
 * an error result with the interrupt flag restored; interruptions surfacing as runtime exceptions
 * are rethrown.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Objects;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction;
import de.brilaro.ds.onlineassets.StyleV2SupportedFeatures;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import std.Result;
import std.annotations.NotInMain;
import std.datasource.DSErr;

public class UtilDesignCategories {

    @NotInMain
    public static Result<List<DesignCategory>, DSErr> getDesignCategories(UIController ctlr, int articleId) throws InterruptedException {
        // may throw uncheckable
        try {
            CWClient dlpClient = DLCManagerFactory.createCWClient(ctlr);
            // The key holds the article id, and the second part combines "V2", the keyaccount and
            // the language. The lifetime is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is
            // seven days.
            TimedCache.Token token = new TimedCache.Token("persistent:DesignCategories/" + articleId, "V2" + dlpClient.getKeyaccount() + dlpClient.getLanguage(), 7 * 24 * 60 * 60 * 1000);
            // Appending to the second token part makes it differ from the token used against the
            // normal server, and the lifetime drops to 60,000 ms.
            if (ctlr.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getDlpServer() != null) {
                // testing against a different url: we need to keep the cache short lived
                token.authentication += "TESTSERVER";
                token.expiresInMillis = 60 * 1000;
            }
            try {
                return TimedCache.loadOrFetchResult(ctlr, token, () -> fetchDesignCategories(ctlr, dlpClient, articleId));
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the interruption is turned into an error
                // result, so code further up the stack can still see it.
                Thread.currentThread().interrupt();
                return Result.err(DSErr.auto(e));
            } catch (ExecutionException e) {
                return Result.err(DSErr.auto(e));
            }
        } catch (RuntimeException e) {
            // could be actually an interrupted exception, which we can no longer check directly
            Interrupt.rethrow(e);

            // A runtime exception whose trace contains this message is reported as
            // InterruptedException; any other is rethrown unchanged.
            if (Objects.traceContainsMessage(e, "state UNKOWN")) {
                throw new InterruptedException();
            }

            throw e;
        }
    }

    @NotInMain
    private static Result<List<DesignCategory>, DSErr> fetchDesignCategories(UIController ctlr, CWClient dlpClient, int articleId) {

        String productForTemplates = "";
        // For id 0 no article is looked up, and the empty product type is used as it stands for
        // the type, product and feature filter below.
        if (articleId != 0) {
            try {
                productForTemplates = ctlr.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider().getArticleById(articleId).getType();
            } catch (EntityNotFoundException e) {
                // An unknown article ends the fetch before any network call.
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "Article not found"));
            }
        }

        String urlLinkToUse = dlpClient.getAlternateApiLink();

        // An alternate API link from the client takes precedence; only without one is the
        // online-assets API URL requested, and a failure there is passed on.
        if (urlLinkToUse == null) {
            final Result<String, DSErr> r = DataSourceOnlineAssets.getApiURL();
            if (!r.isOk()) {
                return Result.err(r.getErr());
            }
            urlLinkToUse = r.get();
        }
        // Builds the base URL plus the categories path, with type, clientid, version, language,
        // keyaccount and product as query parameters; type is derived from the product type.
        URLBuilder urlBuilder = new URLBuilder(urlLinkToUse).addPath("categories").addQuery("type", DataSourceOnlineAssetsTransaction.getTypeForProductType(productForTemplates)).addQuery("clientid", dlpClient.getClientId()).addQuery("version", dlpClient.getVersion()).addQuery("language", dlpClient.getLanguage()).addQuery("keyaccount", dlpClient.getKeyaccount()).addQuery("product", productForTemplates);
        String styleV2Constraint = StyleV2SupportedFeatures.getStyleV2FeatureFilter(productForTemplates);

        // The supportedFeatures parameter is added only when the product type has a feature
        // filter.
        if (styleV2Constraint != null) {
            urlBuilder.addQuery("supportedFeatures", styleV2Constraint);
        }

        Result<JSONArray, DSErr> jsonArrayDSErrResult = handleJSONArray(new HTTPRequestBuilder().setURL(urlBuilder).setMethod("GET").prepare());

        if (jsonArrayDSErrResult.hasErr()) {
            return Result.err(jsonArrayDSErrResult.getErr());
        }

        JSONArray jsonArray = jsonArrayDSErrResult.get();

        List<DesignCategory> categories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is cast to a JSON object, and the product type is passed to every
            // DesignCategory.
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            DesignCategory item = new DesignCategory(jsonObject, productForTemplates);
            categories.add(item);
        }

        return Result.ok(categories);
    }

    private static Result<JSONArray, DSErr> handleJSONArray(HTTPRequest request) {
        Result<HTTPResponse<String>, HTTPErr> response = HTTPRequestBuilder.asText(request);
        return handleJSONArray(response);
    }

    private static Result<JSONArray, DSErr> handleJSONArray(Result<HTTPResponse<String>, HTTPErr> response) {

        if (response.isOk()) {
            // A status code outside the accepted ones fails the call even though a body arrived.
            DSErr respCode = checkCode(response.get());
            if (respCode != null) {
                return Result.err(respCode);
            }

            JSONArray jsonResult = new JSONArray();
            // An empty body yields an empty array instead of a parse error, so the fetch succeeds
            // with no categories.
            if (!response.get().getResponseContent().get().equals("")) {
                jsonResult = new JSONArray(response.get().getResponseContent().get());
            }

            return Result.ok(jsonResult);
        }

        // A transport failure without any response becomes a ChannelError that carries the HTTP
        // error.
        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, response.getErr()));
    }

    private static DSErr checkCode(HTTPResponse<?> response) {
        // 200 and 201 pass. 400, 405, 411 and 412 are protocol errors, 401 is authentication
        // denied, 404 is not found, and 500 and 503 are service unavailable. Anything else, for
        // example 204 or 502, is a channel error.
        int code = response.getCode();
        switch (code) {
            case 200:
                return null; // means no error
            case 201:
                return null; // means no error
            case 400:
                return new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
            case 401:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, response.toString());
            case 404:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, response.toString());
            case 405:
                return new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
            case 411:
                return new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
            case 412:
                return new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
            case 500:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString());
            case 503:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString());
            default:
                return new DSErr(DSErr.DSErrType.ChannelError, response.toString());
        }
    }


}
