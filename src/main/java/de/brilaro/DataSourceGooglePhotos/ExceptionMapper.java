/*
 * Turns failures from the Google Photos client into the data source's DSErr values. mapException
 * is the entry point. For a StatusException it first tries to read a Google error status from the
 * response body and map it through mapErrorStatus. If that gives no result, it falls back to the
 * HTTP response code. Interrupts and all other throwables go to DSErr.auto.
 */
package de.brilaro.DataSourceGooglePhotos;

import com.google.gson.JsonSyntaxException;

import de.brilaro.google.GoogleClient;
import de.brilaro.google.exceptions.StatusException;
import de.brilaro.googlephotos.rest.v1.Status;

import java.util.concurrent.TimeUnit;

import std.datasource.DSErr;

public class ExceptionMapper {

    /**
     * Returns null when the status is absent or not listed in the switch, so that mapException
     * goes on to map by HTTP code instead. INVALID_ARGUMENT is treated the same as NOT_FOUND.
     */
    public static DSErr mapErrorStatus(Status err, Throwable cause) {
        if (err.status == null) {
            return null;
        }

        switch (err.status) {
            case UNKNOWN:
                return new DSErr(DSErr.DSErrType.ProtocolError, cause);

            case INVALID_ARGUMENT:
            case NOT_FOUND:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, cause);
        
            case PERMISSION_DENIED:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, cause);

            case UNAUTHENTICATED:
                return createAuthDenied(cause);


            case UNAVAILABLE:
                // The temporary-down error is built from the status message, and the cause
                // throwable is not attached here.
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, DSErr.DSDownErr.createTemporaryDown(err.message, -1, TimeUnit.SECONDS));


        }
        
        return null;
    }
    
    
    /**
     * Marks the error with the data source id "google". It is used for both UNAUTHENTICATED and
     * HTTP 401.
     */
    public static DSErr createAuthDenied(Throwable cause) {
        DSErr dsErr = new DSErr(DSErr.DSErrType.AuthenticationDenied, cause);
        dsErr.setDataSourceId("google");
        return dsErr;
    }

    public static DSErr mapException(Throwable e) {
        if (e instanceof InterruptedException) {
            // Sets the interrupt flag again so that callers further up can still see the
            // interruption after it has been turned into a DSErr.
            Thread.currentThread().interrupt();
            return DSErr.auto(e);
        } else if (e instanceof StatusException) {
            StatusException err = (StatusException) e;

            Status googleErr = null;
            
            try{
                // The body is first read as a wrapper object whose error field holds the status.
                // Parse errors are swallowed so the next format can be tried.
                de.brilaro.googlephotos.rest.v1.Error errorWrapper = GoogleClient.gson().fromJson(err.getStatusContent(), de.brilaro.googlephotos.rest.v1.Error.class);
                if (errorWrapper != null) {
                    googleErr = errorWrapper.error;
                }
            }catch(JsonSyntaxException ignored){
            
            }

            if(googleErr==null){
                try{
                    // This second attempt reads the body as a bare Status, for responses that are
                    // not wrapped.
                    googleErr=GoogleClient.gson().fromJson(err.getStatusContent(), Status.class);
                }catch(JsonSyntaxException ignored){

                }
            }
            
            if (googleErr!= null) {
                DSErr mapped = mapErrorStatus(googleErr, e);
                if (mapped!= null) {
                    return mapped;
                }
                
            }
            
            // Reached when no status could be parsed or the parsed status was not mapped. For
            // example, a body whose status is missing from the switch, sent with code 429, ends
            // here as ServiceUnavailable. A code of 200 means the request succeeded but no usable
            // result came back, so it becomes a ProtocolError.
            switch (err.getResponseCode()) {
                case 200:
                    return new DSErr(DSErr.DSErrType.ProtocolError, e);
                case 429:
                    return new DSErr(DSErr.DSErrType.ServiceUnavailable, DSErr.DSDownErr.createTemporaryDown(err.getMessage(), -1, TimeUnit.SECONDS));
                case 404:
                case 400:
                    return new DSErr(DSErr.DSErrType.ResourceNotFound, e);

                case 403:
                    return new DSErr(DSErr.DSErrType.AuthenticationDenied, e);

                case 401:
                    return createAuthDenied(e);

                default:
                    return DSErr.auto(e);
            }
        } else {
            return DSErr.auto(e);
        }
    }
}
