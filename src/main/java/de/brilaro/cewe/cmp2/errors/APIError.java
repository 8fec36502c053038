/*
 * Turns a finished HTTP response into either an empty success or an APIError carrying a Cause and
 * a JSON object of support details. Only status 200 and 204 count as success; every other status
 * becomes an error whose support details are the first CMP-Request-Id and CMP-Server-Id header
 * values, the raw response content and the status code. For status 400 the body is parsed as JSON
 * and its numeric "code" narrows the cause. The support JSON is kept as a field and its string
 * form is passed on as the Err message.
 */
package de.brilaro.cewe.cmp2.errors;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Result;

/**
 * Err specialised to Cause: the support JSON is stored twice, as the object in supportInfo and as
 * its toString() text handed to the Err superclass.
 */
public class APIError extends Err<APIError.Cause> {
    /**
     * APIError cause/type
     */
    public enum Cause {
        /**
         * This indicates the request could not be handled.
         * <br>Probably request parameters not well-formed.
         */
        BAD_REQUEST,
        UNAUTHORIZED,
        FORBIDDEN,
        NOT_FOUND,
        SERVER_ERROR,
        SERVER_MAINTENANCE,
        UNEXPECTED_JSON,
        UNKNOWN,

        /**
         * The causes from here on are chosen only by mapResponseError for a 400 response, from the
         * numeric "code" found in the response body.
         */
        PASSWORD_WEAK,
        MAIL_TAKEN,
        NAME_TAKEN,
        INVALID_MAIL,
        INVALID_LOGIN,
        TOKEN_EXPIRED,
        TOO_MANY_LOGIN_ATTEMPTS,
        MAIL_NOT_CONFIRMED,
        PROBABLY_SOMETHING_WRONG_WITH_REQUEST_PARAMETERS,
        PROJECT_NOT_LOCK,
        INVALID_LOCK,
        NO_LOCK_SET,
        NOT_ENOUGH_STORAGE,
        INVALID_ORDER_ID;
    }

    /**
     * May be null when a constructor received null; mapResponseError always supplies a non-null
     * object.
     */
    public JSONObject supportInfo;

    /**
     * A null supportInfo gives a null message instead of failing on toString().
     */
    public APIError(Cause cause, JSONObject supportInfo) {
        super(cause, supportInfo != null ? supportInfo.toString() : null);
        this.supportInfo = supportInfo;
    }

    /**
     * Same as the two-argument constructor, but also hands the underlying Throwable to Err.
     */
    public APIError(Cause cause, Throwable throwable, JSONObject supportInfo) {
        super(cause, supportInfo != null ? supportInfo.toString() : null, throwable);
        this.supportInfo = supportInfo;
    }


    /**
     * Headers that are absent or have no values are left out, and only the first value of each is
     * kept. The status is stored as a string, so 404 becomes "404", and the content is stored as
     * whatever object the response holds.
     */
    public static JSONObject getSupportInfo(@Nonnull HTTPResponse<?> response) {
        JSONObject obj = new JSONObject();
        List<String> requestId = response.getResponseHeaders().get("CMP-Request-Id");
        if (requestId != null && requestId.size() > 0) {
            obj.put("CMP-Request-Id", requestId.get(0));
        }
        List<String> serverId = response.getResponseHeaders().get("CMP-Server-Id");
        if (serverId != null && serverId.size() > 0) {
            obj.put("CMP-Server-Id", serverId.get(0));
        }
        if (response.getResponseContent().isPresent()) {
            obj.put("ResponseContent", response.getResponseContent().get());
        }
        obj.put("code", String.valueOf(response.getCode()));
        return obj;
    }

    @Nullable
    private static String getResponseContentAsString(@Nonnull HTTPResponse<?> response) {
        if (response.getResponseContent().isPresent()) {
            Object str = response.getResponseContent().get();
            if (str instanceof String) {
                return (String) str;
            }
        }
        return null;
    }

    @Nullable
    private static Integer getResponseInt(@Nonnull HTTPResponse<?> response, @Nonnull String key) {
        String str = getResponseContentAsString(response);
        if (str != null) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                return jsonObject.getInt(key);
            } catch (Exception e) {
                LoggerFactory.getLogger(APIError.class).error("Could not parse content! Content = " + str, e);
            }
        }
        return null;
    }

    /**
     * The outer switch separates success from failure; any other status, including another 2xx
     * such as 201, falls to the error branch.
     */
    public static Result<None, APIError> mapResponseError(@Nonnull HTTPResponse<?> response) {
        int code = response.getCode();
        switch (code) {
            case 200:
            case 204:
                return Result.none();
            default:
                APIError.Cause cause;
                // Built before the cause is chosen, so every error carries it and the 103 branch
                // can still add to it.
                JSONObject supportInfo = getSupportInfo(response);
                switch (code) {
                    case 400:
                        // Stays BAD_REQUEST when the body has no readable integer "code" or its
                        // value matches no case below.
                        cause = APIError.Cause.BAD_REQUEST;
                        //read up error code in content
                        Integer v = getResponseInt(response, "code");
                        if (v != null) {
                            switch (v) {
                                case 4:
                                    cause = Cause.PROBABLY_SOMETHING_WRONG_WITH_REQUEST_PARAMETERS;
                                    break;
                                case 101:
                                    cause = Cause.INVALID_LOGIN;
                                    break;
                                case 102:
                                    cause = Cause.TOKEN_EXPIRED;
                                    break;
                                case 103:
                                    //we get addition info
                                    cause = Cause.TOO_MANY_LOGIN_ATTEMPTS;
                                    // Needs a second full parse of the body; the value is stored
                                    // under the key "TOO_MANY_LOGIN_ATTEMPTS" and, because the
                                    // APIError is built afterwards, also appears in the message.
                                    Integer success = getResponseInt(response, "additional");
                                    if (success != null) {
                                        supportInfo.put(cause.name(), success);
                                    }
                                    break;
                                case 104:
                                    cause = Cause.PASSWORD_WEAK;
                                    break;
                                case 106:
                                    cause = Cause.MAIL_NOT_CONFIRMED;
                                    break;
                                case 107:
                                    cause = Cause.NOT_ENOUGH_STORAGE;
                                    break;
                                case 108:
                                    cause = Cause.MAIL_TAKEN;
                                    break;
                                case 151:
                                    cause = Cause.INVALID_ORDER_ID;
                                    break;
                                case 110:
                                    cause = Cause.NAME_TAKEN;
                                    break;
                                case 112:
                                    cause = Cause.INVALID_MAIL;
                                    break;
                                case 113:
                                    cause = Cause.PROJECT_NOT_LOCK;
                                    break;
                                case 114:
                                    cause = Cause.INVALID_LOCK;
                                    break;
                                case 115:
                                    cause = Cause.NO_LOCK_SET;
                                    break;
                            }
                        }
                        return Result.err(new APIError(cause, supportInfo));
                    case 401:
                        cause = APIError.Cause.UNAUTHORIZED;
                        return Result.err(new APIError(cause, supportInfo));
                    case 403:
                        cause = APIError.Cause.FORBIDDEN;
                        return Result.err(new APIError(cause, supportInfo));
                    case 404:
                        cause = APIError.Cause.NOT_FOUND;
                        return Result.err(new APIError(cause, supportInfo));
                    case 500:
                        cause = APIError.Cause.SERVER_ERROR;
                        return Result.err(new APIError(cause, supportInfo));
                    case 503:
                        cause = APIError.Cause.SERVER_MAINTENANCE;
                        return Result.err(new APIError(cause, supportInfo));
                    // Any status not listed, such as 502, ends here as UNKNOWN.
                    default:
                        cause = APIError.Cause.UNKNOWN;
                        return Result.err(new APIError(cause, supportInfo));
                }
        }
    }
}
