/*
 * Talks to the OAuth2 endpoints for one PicasaClient and turns HTTP results into Result values
 * that carry a PicasaErr. The flow is oauthStart to build the consent URL, then oauthFinish to
 * swap the returned code for a PicasaToken, then getSession, which refreshes that token and hands
 * the new one to a Session. Session sends its own requests and passes the responses back to the
 * package-private handle methods, which all classify status codes through checkCode and createErr.
 * The only mutable state is the debug flag.
 */
package de.brilaro.picasa;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.URL;
import de.brilaro.httpclient.URLBuilder;

import io.IOErr;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;

public class Service {
    private       boolean        debug  = false;
    private final PicasaClient   client;

    private Service(PicasaClient client) {
        this.client = client;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public PicasaClient getClient() {
        return client;
    }

    public static Service create(PicasaClient client) {
        return new Service(client);
    }

    /**
     * Creates an oAuth2 url which even renews the refresh token.
     *
     * @return the url to redirect to
     */
    public String oauthStart() {
        String u = new URLBuilder("https://accounts.google.com/o/oauth2/auth")
                .addQuery("scope", client.getScope().getId())
                .addQuery("redirect_uri", client.getRedirectURI())
                .addQuery("response_type", client.getResponseType().getId())
                .addQuery("client_id", client.getId())
                .addQuery("approval_prompt", "force")
                .addQuery("access_type", "offline")
                .toString();

        return u;
    }

    /**
     * Reads code and not_approved from the URL the user was redirected to. If not_approved equals
     * "true" in any letter case, the result is Unauthorized and no request is sent. Otherwise the
     * code is posted as an authorization_code grant with the client's id, secret and redirect URI,
     * and the JSON reply becomes a PicasaToken. A URL that fails to parse yields an Http error
     * that wraps the parse error.
     */
    public Result<PicasaToken, PicasaErr> oauthFinish(String okFinalURL) {
        Result<URL, HTTPErr> uRes = URL.parse(okFinalURL);
        if (uRes.isOk()) {
            URL u = uRes.get();
            String code = u.getQueryParameters().get("code");
            String notApproved = u.getQueryParameters().get("not_approved");
            if ((notApproved != null) && (notApproved.toLowerCase(Locale.US).equals("true"))) {
                return Result.err(new PicasaErr(PicasaErrorType.Unauthorized));
            }
            Map<String, String> params = new TreeMap<>();
            params.put("grant_type", "authorization_code");
            params.put("code", code);
            params.put("client_id", client.getId());
            params.put("client_secret", client.getSecret());
            params.put("redirect_uri", client.getRedirectURI());

            // No request object is passed along, so a JSON parse failure logs the request as NONE.
            return handleJSON(
                    HTTPRequestBuilder.postForm("https://www.googleapis.com/oauth2/v3/token", params),
                    Optional.<HTTPRequest>none())
                    .ifOk(jsonObject -> Result.ok(new PicasaToken(jsonObject)));
        } else {
            return Result.err(new PicasaErr(PicasaErrorType.Http, uRes.getErr()));
        }
    }

    /**
     * The old refresh token is passed as the fallback, so the new token keeps it when the reply
     * carries none.
     */
    public Result<PicasaToken, PicasaErr> refresh(PicasaToken token) {
        Map<String, String> params = new TreeMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", token.getRefreshToken());
        params.put("client_id", client.getId());
        params.put("client_secret", client.getSecret());


        return handleJSON(HTTPRequestBuilder.postForm("https://www.googleapis.com/oauth2/v3/token", params),
                        Optional.<HTTPRequest>none())
                .match(j -> Result.ok(new PicasaToken(j, token.getRefreshToken())));
    }

    /**
     * A session always starts from a freshly refreshed token, so the token given here must hold a
     * refresh token. Content requests go under the fixed data endpoint.
     */
    public Result<Session, PicasaErr> getSession(PicasaToken token) {
        return refresh(token).match(t ->
                Result.ok(new Session(this, t,
                        new Endpoint("https://picasaweb.google.com/data"))));
    }

    /**
     * Takes the Message field from a JSON error body. A body that is not JSON is logged with its
     * status and gives an empty string, as does a JSON body without that key.
     */
    private String getErrMessage(HTTPResponse<String> resp) {
        try {
            return new JSONObject(resp.getResponseContent().get()).optString("Message", "");
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to parse generic error response: " +
                    resp.getResponseContent().get() + " (" + resp.getCode() + ")");
            return "";
        }
    }


    /**
     * Returns null only for 200 and 201; every other status becomes an error typed by this table.
     * Unlisted codes such as 400 or 302 fall to Other, which handleJSON does not treat as final:
     * it still inspects the body.
     */
    private PicasaErr checkCode(HTTPResponse<?> resp) {
        switch (resp.getCode()) {
            case 200:
            case 201:
                return null;
            case 503:
                return createErr(PicasaErrorType.ServiceUnavailable, resp);
            case 429:
                return createErr(PicasaErrorType.TooManyRequests, resp);
            case 401:
                return createErr(PicasaErrorType.InvalidAuthToken, resp);
            case 409:
                return createErr(PicasaErrorType.Conflict, resp);
            case 411:
            case 412:
            case 405:
                return createErr(PicasaErrorType.ProtocolError, resp);
            case 500:
                return createErr(PicasaErrorType.ServiceDownRetryLater, resp);
            case 404:
                return createErr(PicasaErrorType.ResourceNotFound, resp);
            case 403:
                return createErr(PicasaErrorType.InvalidGrant, resp);
            default:
                return createErr(PicasaErrorType.Other, resp);
        }
    }

    /**
     * A body that is not a String drops the requested type and gives Other with only the code,
     * e.g. "404" rather than ResourceNotFound with a message.
     */
    private PicasaErr createErr(PicasaErrorType type, HTTPResponse<?> resp) {
        int resCode = resp.getCode();
        if (!(resp.getResponseContent().get() instanceof String)) {
            return new PicasaErr(PicasaErrorType.Other, resCode + "");
        }
        return new PicasaErr(type, resCode + ": " + getErrMessage((HTTPResponse<String>) resp));
    }

    /**
     * Success means no transport error and status 200 or 201; the body is not read. Transport
     * errors become Http directly, without the timeout mapping that handleIOErr applies.
     */
    Result<None, PicasaErr> handleVoid(Result<HTTPResponse<Void>, HTTPErr> resp) {
        if (resp.isOk()) {
            HTTPResponse<Void> r = resp.get();
            PicasaErr err = checkCode(r);
            if (err != null) {
                return Result.err(err);
            }
        } else {
            return Result.err(new PicasaErr(PicasaErrorType.Http, resp.getErr()));
        }
        return Result.noValue();
    }

    /**
     * Same rules as handleVoid, for responses typed None.
     */
    Result<None, PicasaErr> handleNone(Result<HTTPResponse<None>, HTTPErr> resp) {
        if (resp.isOk()) {
            HTTPResponse<None> r = resp.get();
            PicasaErr err = checkCode(r);
            if (err != null) {
                return Result.err(err);
            }
        } else {
            return Result.err(new PicasaErr(PicasaErrorType.Http, resp.getErr()));
        }
        return Result.noValue();
    }

    /**
     * Runs the request as text and keeps the request so that parse failures can log it.
     */
    Result<JSONObject, PicasaErr> handleJSON(HTTPRequest req) {
        return handleJSON(HTTPRequestBuilder.asText(req), Optional.some(req));
    }

    /**
     * Checks run in a set order. Transport errors go first, through handleIOErr. Next, an
     * interrupted thread wins over any response; the flag is read, not cleared. Then any status
     * typed other than Other returns at once. Everything left, unlisted codes included, is judged
     * by its JSON body.
     */
    Result<JSONObject, PicasaErr> handleJSON(Result<HTTPResponse<String>, HTTPErr> res,
                                             Optional<HTTPRequest> req) {
        String message = "";
        if (res.hasErr()) {
            return handleIOErr(res.getErr());
        }
        if (Thread.currentThread().isInterrupted()) {
            return Result.err(new PicasaErr(PicasaErrorType.LoadingInterruptedByApp));
        }
        HTTPResponse<String> r = res.get();
        int resCode = r.getCode();
        PicasaErr err = checkCode(r);
        JSONObject picasaJSON;
        if (err != null) {
            if (err.getType() != PicasaErrorType.Other) {
                return Result.err(err);
            }
        }
        // Worked example: status 400 with body {"error":"invalid_grant","error_description":"Bad"}
        // maps to Other, so parsing goes on. The message becomes "Bad", and because the error key
        // contains "grant" the result is InvalidGrant "400: Bad". A 200 body {"a":1} has neither
        // key, so the message is the raw body and the JSON is returned.
        if (r.getResponseContent().isPresent() && r.getResponseContent().get() != null) {
            message = r.getResponseContent().get();
            try {
                picasaJSON = new JSONObject(r.getResponseContent().get());
                message = picasaJSON.optString("error_description", "");
                if (!message.isEmpty()) {
                    LoggerFactory.getLogger(getClass()).error("Got error_description: " + message);
                } else {
                    // Without an error_description the raw body stands in, so the empty check
                    // below fails only for an empty body.
                    message = r.getResponseContent().get();
                }

                if (!message.isEmpty()) {
                    String errStr = picasaJSON.optString("error", "");
                    if (!errStr.isEmpty()) {
                        if (errStr.contains("grant")) {
                            return Result.err(new PicasaErr(PicasaErrorType.InvalidGrant, resCode + ": " + message));
                        } else {
                            return Result.err(new PicasaErr(PicasaErrorType.Other, resCode + ": " + message));
                        }
                    }
                    // Any response that gets here without an error key is ok, whatever its status,
                    // since checkCode let it through as 200, 201 or Other.
                    return Result.ok(picasaJSON);
                } else {
                    return Result.err(new PicasaErr(PicasaErrorType.ServiceDownRetryLater,
                            "resCode: " + resCode +
                                    ", no message available. Most likely a timeout in http."));
                }
            } catch (JSONException e) {
                // A body that is not JSON becomes ProtocolError carrying the raw text, and the
                // request is logged when one was given.
                message = r.getResponseContent().get();
                LoggerFactory.getLogger(getClass()).error("Could not read json! Msg: " + message +
                        ", Request: " + (req.isPresent() ? req.get().toString() : "NONE"));
                return Result.err(new PicasaErr(PicasaErrorType.ProtocolError,
                        "resCode: " + resCode + ", Msg: " + message));
            }
        }
        // Reached when the response carries no content.
        return Result.err(new PicasaErr(PicasaErrorType.ProtocolError,
                "resCode: " + resCode + ", Msg: " + message));
    }

    /**
     * Only a cause of type IOErr with type Timeout counts as retryable; any other transport
     * failure is Http. Being generic, it can be returned as a Result of any value type, as
     * handleJSON does.
     */
    public static <T> Result<T, PicasaErr> handleIOErr(HTTPErr err) {
        if (err.getCauseErr().isPresent()
                && err.getCauseErr().get() instanceof IOErr
                && err.getCauseErr().get().getType() == IOErr.IOErrType.Timeout) {
            return Result.err(new PicasaErr(PicasaErrorType.ServiceDownRetryLater, err));
        }
        return Result.err(new PicasaErr(PicasaErrorType.Http, err));
    }

    /**
     * Maps by exception type: SSLException and other IOException types give BrokenChannel,
     * InterruptedIOException gives LoadingInterruptedByApp, and anything unmatched gives Other.
     */
    private PicasaErr mapException(Exception e) {
        return Lang.matchTrace(e,
                Lang.unmatched(e2 -> new PicasaErr(PicasaErrorType.Other, e)),
                Lang.is(SSLException.class, e2 -> new PicasaErr(PicasaErrorType.BrokenChannel, e2)),
                Lang.is(InterruptedIOException.class, e2 -> new PicasaErr(PicasaErrorType.LoadingInterruptedByApp, e2)),
                Lang.is(IOException.class, e2 -> new PicasaErr(PicasaErrorType.BrokenChannel, e2)));
    }
}
