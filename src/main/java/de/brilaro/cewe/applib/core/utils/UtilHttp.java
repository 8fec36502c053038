/*
 * Fetches a URL with GET and turns the text response into a JSONObject inside a Result.
 * getCheckJSON builds the request and the two handleJSONObject overloads send it as text and
 * evaluate the outcome. checkCode maps the HTTP status to a DSErr kind. A transport failure
 * becomes a ChannelError, and an absent or empty body yields an empty JSONObject with an info log
 * entry.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

public class UtilHttp {

    public static Result<JSONObject, DSErr> getCheckJSON(String url) {

        HTTPRequest request = new HTTPRequestBuilder()//
                .setURL(url) //
                .setMethod("GET") //
                .prepare();

        return handleJSONObject(request);
    }

    private static Result<JSONObject, DSErr> handleJSONObject(HTTPRequest request) {
        return handleJSONObject(HTTPRequestBuilder.asText(request));
    }

    private static Result<JSONObject, DSErr> handleJSONObject(Result<HTTPResponse<String>, HTTPErr> result) {
        if (result.isOk()) {
            HTTPResponse<String> response = result.get();
            // The status is checked before the body, so the body of an error response is never
            // parsed.
            DSErr err = checkCode(response);
            if (err != null) {
                return Result.err(err);
            }
            JSONObject object = new JSONObject();
            // An absent or empty body gives an empty object rather than an error.
            if (response.getResponseContent() != null && response.getResponseContent().isPresent()
                    && !response.getResponseContent().get().equals("")) {
                object = new JSONObject(response.getResponseContent().get());
            } else {
                LoggerFactory.getLogger(UtilHttp.class)
                        .info("No response content in JSONObject! ResponseCode: " + response.getCode());
            }
            return Result.ok(object);
        } else {
            // A failure before any HTTP response, wrapped with its original error.
            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, result.getErr()));
        }

    }


    private static DSErr checkCode(HTTPResponse<?> response) {
        int code = response.getCode();
        // Only 200 and 201 count as success; any other status, such as 204, falls to ChannelError
        // under the default branch.
        switch (code) {
            case 200:
            case 201:
                return null;
            case 400:
            case 405:
            case 411:
            case 412:
                return new DSErr(DSErr.DSErrType.ProtocolError, response.toString());
            case 401:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, response.toString());
            case 404:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, response.toString());
            case 500:
            case 503:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, response.toString());
            default:
                return new DSErr(DSErr.DSErrType.ChannelError, response.toString());
        }
    }

}
