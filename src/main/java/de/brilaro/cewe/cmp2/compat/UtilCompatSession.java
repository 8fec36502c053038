/*
 * Static helpers shared by the compat session code. They cover running list operations in batches
 * of 100, finding duplicate file ids by title, reading a device name from a project's lock hint or
 * from the API client, and translating API errors into DSErr. Both batch helpers stop at the first
 * failing batch and return its error through CompatSession.mapErr.
 */
package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;

class UtilCompatSession {
    /**
     * Applies chunkFn to successive batches of at most 100 elements, in order. Batches before a
     * failing one have already been applied, so a failure can leave part of the work done.
     */
    static <T> Result<None, DSErr> callChunked(List<T> elements, Function<Result<None, Err>, List<T>> chunkFn) {
        List<List<T>> chunked = Collections.chunked(elements, 100);
        for (List<T> chunk : chunked) {
            Result<None, Err> result = chunkFn.apply(chunk);
            if (result.hasErr()) {
                return CompatSession.mapErr(result);
            }
        }
        // Reached only when every batch succeeded.
        return Result.none();
    }

    /**
     * Calls the function per chunk of 100 elements and combines the resulting lists.
     */
    static <T, U> Result<List<U>, DSErr> callChunkedCombineList(List<T> elements, Function<Result<List<U>, Err>, List<T>> chunkFn) {
        List<U> u = new ArrayList<>();
        List<List<T>> chunked = Collections.chunked(elements, 100);
        for (List<T> chunk : chunked) {
            Result<List<U>, Err> result = chunkFn.apply(chunk);
            if (result.hasErr()) {
                return CompatSession.mapErr(result);
            }
            // Each batch's results are appended in batch order, so the combined list follows the
            // order of the batches.
            u.addAll(result.get());
        }
        return Result.ok(u);
    }

    /**
     * Lists ids of the other files with exactly the same title, compared with equals. The given
     * file's own id is excluded, so a list holding only that file yields an empty result.
     */
    static List<String> getDuplicateFileIds(CMPFile file, List<CMPFile> files) {
        return Collections.map(
                Collections.filter(files, i -> file.getTitle().equals(i.getTitle()) && !file.getId().equals(i.getId())),
                CMPFile::getId);
    }

    static String getShortDeviceName(CMPProject project) {
        // With no lock hint there is no device, reported as an empty string.
        if (project.getLockHint() == null) {
            return "";
        }
        String jsonStr;
        try {
            // The lock hint is URL-decoded before being parsed as JSON.
            jsonStr = URLDecoder.decode(project.getLockHint(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback to the raw hint is not expected to run.
            jsonStr = project.getLockHint();
        }
        JSONObject json = new JSONObject(jsonStr);
        return json.getString("device");
    }

    static String getShortDeviceName(API api) {
        // Same name as the lock-hint overload, but this one reads the local client's device name.
        final String str = api.getClient().getDeviceName();
        // keeps only the last 14 characters
        if (str.length() > 14) {
            // For a 20-character name, substring(6) returns characters 6 to 19; names of 14 or
            // fewer characters come back whole.
            return str.substring(str.length() - 14);
        }
        return str;
    }

    /**
     * Maps API errors to data source errors.
     */
    static @NotNull
    DSErr toDSErr(Err err) {
        // An error that is already a DSErr is returned as is, so mapping twice changes nothing.
        if (err instanceof DSErr) {
            return (DSErr) err;
        }
        // Only errors whose type is an APIError.Cause are switched on; any other Err falls through
        // to DSErr.auto.
        if (err.getType() instanceof APIError.Cause) {
            switch ((APIError.Cause)err.getType()) {
                // Request, validation, lock and storage problems become ProtocolError, while login
                // and token problems become AuthenticationDenied.
                case BAD_REQUEST:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case UNAUTHORIZED:
                    return new DSErr(DSErr.DSErrType.AuthenticationDenied, err);
                case FORBIDDEN:
                    return new DSErr(DSErr.DSErrType.PermissionDenied, err);
                case NOT_FOUND:
                    return new DSErr(DSErr.DSErrType.ResourceNotFound, err);
                // Server failures and unknown causes become channel I/O errors, and maintenance
                // becomes a down error built from err's exception form.
                case SERVER_ERROR:
                    return DSErr.channelIoErr(err);
                case SERVER_MAINTENANCE:
                    return DSErr.downErr(err.asException());
                case UNEXPECTED_JSON:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case UNKNOWN:
                    return DSErr.channelIoErr(err);

                case PASSWORD_WEAK:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case MAIL_TAKEN:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case NAME_TAKEN:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case INVALID_MAIL:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case INVALID_LOGIN:
                    return new DSErr(DSErr.DSErrType.AuthenticationDenied, err);
                case TOKEN_EXPIRED:
                    return new DSErr(DSErr.DSErrType.AuthenticationDenied, err);
                case TOO_MANY_LOGIN_ATTEMPTS:
                    // Built from the error's text, not from the error object itself.
                    return DSErr.throttleErr(err.toString());
                case MAIL_NOT_CONFIRMED:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case PROBABLY_SOMETHING_WRONG_WITH_REQUEST_PARAMETERS:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case PROJECT_NOT_LOCK:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case INVALID_LOCK:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case NO_LOCK_SET:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case NOT_ENOUGH_STORAGE:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                case INVALID_ORDER_ID:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
                // Causes not listed above also become ProtocolError.
                default:
                    return new DSErr(DSErr.DSErrType.ProtocolError, err);
            }
        }
        // Errors of any other type are left to DSErr.auto, which is given err as an exception.
        return DSErr.auto(err.asException());
    }
}
