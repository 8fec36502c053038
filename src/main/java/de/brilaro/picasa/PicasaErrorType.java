/*
 * Failure kinds of the photo service client; the constants are plain names and carry no codes,
 * messages or other data.
 */
package de.brilaro.picasa;

/**
 * Kinds of failures of the service client; mapped to DSErr kinds by the data source.
 */
public enum PicasaErrorType {
    Unauthorized,
    InvalidAuthToken,
    InvalidGrant,
    ResourceNotFound,
    Conflict,
    ProtocolError,
    ServiceDownRetryLater,
    ServiceUnavailable,
    TooManyRequests,
    Http,
    BrokenChannel,
    LoadingInterruptedByApp,
    Other
}
