/*
 * Error type for the Dropbox client. It carries one DBXErrType plus an optional message and an
 * optional cause, which is either another Err or a Throwable. Each constructor only forwards to
 * std.Err.
 */
package de.brilaro.dbx;

import std.Err;

public class DBXErr extends Err<DBXErr.DBXErrType> {
    public DBXErr(final DBXErr.DBXErrType type) {
        super(type);
    }

    public DBXErr(final DBXErr.DBXErrType type, final Err<?> cause) {
        super(type, cause);
    }

    public DBXErr(final DBXErr.DBXErrType type, final Throwable cause) {
        super(type, cause);
    }

    public DBXErr(final DBXErr.DBXErrType type, final String message) {
        super(type, message);
    }

    public DBXErr(final DBXErr.DBXErrType type, final String message, final Err<?> cause) {
        super(type, message, cause);
    }

    public DBXErr(final DBXErr.DBXErrType type, final String message, final Throwable cause) {
        super(type, message, cause);
    }

    /**
     * The kind of failure; the type is the one argument every constructor requires.
     */
    public enum DBXErrType {
        UnsupportedImage, NotModified, BadInputParameter, Unauthorized, BadOAuth, PathNotFound, MalformedPath, ProtocolError, TooManyRequests, QuotaExceeded, TemporarilyUnavailable, Http, TooManyEntries, ProtocolGarbage
    }
}
