/*
 * Issues authenticated GET requests and hands a successful response body to a callback.
 * makeReadRequest copies the client's headers onto a GET for an absolute URL. executeReadRequest
 * runs the request, and any non-200 response becomes a StatusException carrying the code and body,
 * which ExceptionMapper.mapException can then parse.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.text.UtilText;
import de.brilaro.google.GoogleClient;
import de.brilaro.google.exceptions.StatusException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;

public class UtilRead {

    public static HTTPRequest makeReadRequest(PhotosClient client, String absUrl) {
        HTTPRequestBuilder rb = new HTTPRequestBuilder();
        for (GoogleClient.Header h : client.makeHeaders()) {
            rb.putHeader(h.key, h.value);
        }
        rb.setURL(absUrl);
        rb.setMethod("GET");


        return rb.prepare();
    }


    public static <Res> Result<Res, DSErr> executeReadRequest(HTTPRequest request,
                                            ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> onResponse) throws StatusException {
        // Carries the code, the callback result and the error body out of the response lambda,
        // since the stream is only available inside it.
        class InnerResult {
            int code;
            Result<Res, DSErr> res;
            String statusContent;
        }

        final Result<HTTPResponse<InnerResult>, HTTPErr> background = request.execute((httpResponse, httpResponseContent) -> {
            InnerResult res = new InnerResult();
            res.code = httpResponse.getCode();
            if (res.code == 200) {

                // Only a 200 response is passed to the caller's callback. All other codes have
                // their body read as UTF text for the error.
                res.res = onResponse.apply(httpResponseContent);

            } else {
                res.statusContent = UtilText.readUTF(httpResponseContent);
            }
            return res;
        });

        // Transport-level failures are returned as an error Result, not thrown.
        if (background.hasErr()) {
            return Result.err(DSErr.auto(background.getErr().asException()));
        }

        InnerResult dsErrResult = background.get().getResponseContent().asNullable();
        // A non-200 code, or a 200 whose callback returned null, is thrown as a StatusException.
        // In the 200 case the status content is null, so mapException has no body to parse and
        // maps code 200 to ProtocolError.
        if (dsErrResult == null || dsErrResult.res == null) {
            throw new StatusException(dsErrResult.code, dsErrResult.statusContent, null);
        }

        return dsErrResult.res;


    }
}
