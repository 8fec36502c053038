/*
 * Carries the HTTP response code and the raw error body of a failed service request, and puts both
 * in the message, for example status 403: followed by the body.
 */
package de.brilaro.google.exceptions;

/**
 * The service answered with an error status (or an unreadable body); the body is kept for
 * mapping the service's own error status.
 */
public class StatusException extends GoogleException {
    private final int mResponseCode;
    private final String mStatusContent;

    public StatusException(int responseCode, String statusContent, Throwable cause) {
        super("status " + responseCode + ": " + statusContent, cause);
        mResponseCode = responseCode;
        mStatusContent = statusContent;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getStatusContent() {
        return mStatusContent;
    }
}
