package de.brilaro.acd;

/**
 * Kinds of failures of the service client; mapped to DSErr kinds by the data source.
 */
public enum ACDErrorType {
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
