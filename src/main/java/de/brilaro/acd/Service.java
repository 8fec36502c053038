package de.brilaro.acd;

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
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.None;
import std.Optional;
import std.Result;

/**
 * The Service is intended to glue all the adhoc logic to {@link std.Result}.
 */
public class Service {
    private final ACDClient mClient;
    /**
     * Defaults to true until setDebug changes it.
     */
    private boolean mDebug = true;

    private Service(ACDClient client) {
        mClient = client;
    }

    public void setDebug(boolean b) {
        mDebug = b;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public ACDClient getClient() {
        return mClient;
    }

    /**
     * Create a new service dealing with the given client.
     * @param client the client to operate on.
     * @return a new Service instance.
     */
    public static Service create(ACDClient client) {
        return new Service(client);
    }

    /**
     * Returns the initial URL the user should go to, in order to start the authorization process.
     * To get back to this connection, the ACD returns a code on the callback URI.
     * To continue with the plan, the user must copy the full redirect callback returned URI and make
     * a {@link #oauthFinish(String)} call with it.
     * @return an URL to navigate to.
     */
    public String oauthStart() {
        // Builds the authorization URL from the client's id, scope, response type and redirect
        // URI; nothing is sent over the network here.
        return new URLBuilder("https://www.amazon.com/ap/oa")
                .addQuery("client_id", mClient.getId())
                .addQuery("scope", mClient.getScope().getId())
                .addQuery("response_type", mClient.getResponseType().getId())
                .addQuery("redirect_uri", mClient.getRedirectURI())
                .toString();
    }

    /**
     * Takes the redirect URI the user was sent to after {@link #oauthStart()} and exchanges the
     * contained code for an {@link ACDToken}.
     * @param callbackUrl the redirect URI with the code and stuff.
     * @return an ok {@link ACDToken} or the related error.
     */
    public Result<ACDToken, ACDErr> oauthFinish(String callbackUrl) {
        // A callback that cannot be parsed is reported as an Http error carrying the parse
        // failure.
        Result<URL, HTTPErr> tmp = URL.parse(callbackUrl);
        if (tmp.isOk()) {
            URL u = tmp.get();
            String code = u.getQueryParameters().get("code");
            String notApproved = u.getQueryParameters().get("not_approved");

            // Lowercasing with Locale.US keeps the comparison stable under locales with other case
            // rules. A denied consent returns Unauthorized before any token request is made.
            if (notApproved != null && notApproved.toLowerCase(Locale.US).equals("true")) {
                return Result.err(new ACDErr(ACDErrorType.Unauthorized));
            }

            // TreeMap sends the form fields in sorted key order. If the callback had no "code"
            // parameter, the value put here is null.
            Map<String, String> query = new TreeMap<>();
            query.put("grant_type", "authorization_code");
            query.put("code", code);
            query.put("client_id", mClient.getId());
            query.put("client_secret", mClient.getSecret());
            query.put("redirect_uri", mClient.getRedirectURI());

            Result<HTTPResponse<String>, HTTPErr> req = HTTPRequestBuilder.postForm("https://api.amazon.com/auth/o2/token", query);
            return handleJSON(req).ifOk(jo -> Result.ok(new ACDToken(jo)));
        } else {
            return Result.err(new ACDErr(ACDErrorType.Http, tmp.getErr()));
        }
    }

    /**
     * Takes the given token and refreshes the accessToken.
     * @param token the previously obtained token, whose account data is still valid, which has a
     *              outdated accessToken (and again: its refresh token is still ok).
     * @return the refreshed token or an error.
     */
    public Result<ACDToken, ACDErr> refresh(ACDToken token) {
        // Unlike the code exchange, the refresh request carries no redirect_uri.
        Map<String, String> query = new TreeMap<>();
        query.put("grant_type", "refresh_token");
        query.put("refresh_token", token.getRefreshToken());
        query.put("client_id", mClient.getId());
        query.put("client_secret", mClient.getSecret());

        Result<HTTPResponse<String>, HTTPErr> req = HTTPRequestBuilder.postForm("https://api.amazon.com/auth/o2/token", query);
        return handleJSON(req).match(jo -> Result.ok(new ACDToken(jo)));
    }

    /**
     * Returns a new session for the given token. That is, queries the endpoint URL and refreshes
     * the accessToken as side effect.
     * @param token a bearer for the session.
     * @return the session on success or an error.
     */
    public Result<Session, ACDErr> getSession(ACDToken token) {
        // The endpoint lookup uses the refreshed token, and the Session keeps that token rather
        // than the one passed in. A failed refresh is returned as is, and no endpoint request is
        // made.
        return refresh(token).match(newToken -> {
            HTTPRequestBuilder b = new HTTPRequestBuilder();
            b.putHeader("Authorization", "Bearer " + newToken.getAccessToken());
            b.setMethod("GET");
            b.setURL("https://drive.amazonaws.com/drive/v1/account/endpoint");

            Result<Session, ACDErr> tmp = handleJSON(b.prepare()).match(jo -> Result
                    .ok(new Session(this, newToken, new Endpoint(jo))));

            return tmp;
        });

    }

    /**
     * Returns the "Message" field of a JSON error body. If the body is not JSON, or parsing fails
     * for any other reason, it logs a warning and returns "".
     */
    private String getErrMessage(HTTPResponse<String> resp) {
        try {
            JSONObject joResp = new JSONObject(resp.getResponseContent().get());
            return joResp.optString("Message", "");
        } catch (Exception e1) {
            LoggerFactory.getLogger(getClass()).warn("failed to parseDate resp", e1);
        }

        return "";
    }

    /**
     * Returns null only for 200 and 201, which callers read as success. Every other status becomes
     * an ACDErr. 429 is written as a number because HttpURLConnection has no constant for it. 500
     * is treated as retryable, while 503 keeps its own type.
     */
    private ACDErr checkCode(HTTPResponse<?> resp) {
        int code = resp.getCode();
        switch (code) {
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_OK:
                break;
            case 401: {
                return createErr(ACDErrorType.InvalidAuthToken, resp);
            }
            case HttpURLConnection.HTTP_BAD_METHOD:
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_LENGTH_REQUIRED:
            case HttpURLConnection.HTTP_PRECON_FAILED: {
                return createErr(ACDErrorType.ProtocolError, resp);
            }
            case HttpURLConnection.HTTP_NOT_FOUND: {
                return createErr(ACDErrorType.ResourceNotFound, resp);
            }
            case HttpURLConnection.HTTP_CONFLICT: {
                return createErr(ACDErrorType.Conflict, resp);
            }
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                return createErr(ACDErrorType.ServiceDownRetryLater, resp);
            }

            case HttpURLConnection.HTTP_UNAVAILABLE: {
                return createErr(ACDErrorType.ServiceUnavailable, resp);
            }
            case 429: {
                return createErr(ACDErrorType.TooManyRequests, resp);
            }
            default:
                //else return other
                return createErr(ACDErrorType.Other, resp);
        }
        return null;
    }

    /**
     * A String body gives "code: Message", e.g. a 404 with {"Message":"Node not found"} gives
     * "404: Node not found". Any other body type turns the type into Other with only the status
     * code as text.
     */
    private ACDErr createErr(ACDErrorType errType, HTTPResponse<?> resp) {
        int code = resp.getCode();
        if (resp.getResponseContent().get() instanceof String) {
            String errMsg = getErrMessage((HTTPResponse<String>) resp);
            return new ACDErr(errType, code + ": " + errMsg);
        } else {
            String errMsg = "" + resp.getCode();
            return new ACDErr(ACDErrorType.Other, errMsg);
        }
    }

    /**
     * Transport failures become Http errors. Status failures come from checkCode. Success carries
     * no value.
     */
    Result<None,ACDErr> handleVoid(Result<HTTPResponse<Void>, HTTPErr> httpResult) {
        if (httpResult.isOk()) {
            HTTPResponse<Void> r = httpResult.get();

            ACDErr errType = checkCode(r);

            if (errType != null) {
                return Result.err(errType);
            }

            return Result.none();

        } else {
            // map err
            return Result.err(new ACDErr(ACDErrorType.Http, httpResult.getErr()));
        }
    }

    /**
     * Same mapping as handleVoid, for responses typed as None.
     */
    Result<None,ACDErr> handleNone(Result<HTTPResponse<None>, HTTPErr> httpResult) {
        if (httpResult.isOk()) {
            HTTPResponse<None> r = httpResult.get();

            ACDErr errType = checkCode(r);

            if (errType != null) {
                return Result.err(errType);
            }

            return Result.none();

        } else {
            // map err
            return Result.err(new ACDErr(ACDErrorType.Http, httpResult.getErr()));
        }
    }

    /**
     * Runs the request with the body read as text, then applies the JSON handling below.
     */
    Result<JSONObject, ACDErr> handleJSON(HTTPRequest httpRequest){
        return handleJSON(HTTPRequestBuilder.asText(httpRequest));
    }

    Result<JSONObject, ACDErr> handleJSON(Result<HTTPResponse<String>, HTTPErr> rHTTP) {

        if (rHTTP.isOk()) {
            HTTPResponse<String> r = rHTTP.get();
            // Holds error_description from a JSON body, or the raw body when it is not JSON. It is
            // only used in the error messages below.
            String msg = "";
            int code = r.getCode();

            ACDErr errType = checkCode(r);
            if (errType != null) {
                return Result.err(errType);
            }

            // Only 200 and 201 responses get here; anything else already returned through
            // checkCode.
            if (r.getResponseContent().get() != null) {
                try {
                    JSONObject err = new JSONObject(r.getResponseContent().get());
                    msg = err.optString("error_description", "");

                } catch (JSONException e) {
                    msg = r.getResponseContent().get();
                }

            }

            // An empty body yields an empty JSONObject instead of a parse attempt.
            JSONObject err = new JSONObject();
            if (!r.getResponseContent().get().equals("")) {
                err = new JSONObject(r.getResponseContent().get());
            }

            // Even with a success status, a body carrying an "error" key is treated as a failure.
            if (err.has("error")) {
                switch (code) {
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        return Result
                                .err(new ACDErr(ACDErrorType.InvalidGrant, "" + code + ": " + msg));
                    default:
                        return Result.err(new ACDErr(ACDErrorType.Other, "" + code + ": " + msg));
                }
            }

            return Result.ok(err);

        } else {
            return handleIOErr(rHTTP.getErr());
        }
    }

    /**
     * Generic and static so callers with any ok type can map an HTTPErr. Only an IOErr cause of
     * type Timeout is treated as retryable (ServiceDownRetryLater); every other failure, including
     * a missing cause, becomes Http.
     */
    public static <T> Result<T, ACDErr> handleIOErr(HTTPErr httpErr) {
        Optional c = httpErr.getCauseErr();
        boolean isTimeout = false;
        if (c.isPresent()) {
            if (c.get() instanceof IOErr) {
                IOErr ioErr = (IOErr) c.get();
                isTimeout = ioErr.getType() == IOErr.IOErrType.Timeout;
            }
        }

        if (isTimeout) {
            return Result.err(new ACDErr(ACDErrorType.ServiceDownRetryLater, httpErr));
        }

        return Result.err(new ACDErr(ACDErrorType.Http,httpErr));
    }


    /**
     * SSL and other IO exceptions both map to BrokenChannel; anything unmatched becomes Other and
     * keeps the original exception.
     */
    private ACDErr mapException(Exception e) {
        return Lang.matchTrace(e,
                Lang.unmatched(_e -> new ACDErr(ACDErrorType.Other, e)),
                Lang.is(SSLException.class, sslErr -> new ACDErr(ACDErrorType.BrokenChannel, sslErr)),
                Lang.is(IOException.class, ioErr -> new ACDErr(ACDErrorType.BrokenChannel, ioErr))
        );
    }
}
