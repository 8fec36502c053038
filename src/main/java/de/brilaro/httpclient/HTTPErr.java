/*
 * Typed HTTP error built on the shared Err base and tagged with an HTTPErrType; each constructor
 * forwards its type, optional message and optional cause (another Err or a Throwable) unchanged to
 * the superclass.
 */
package de.brilaro.httpclient;

import std.Err;

public class HTTPErr extends Err<HTTPErr.HTTPErrType> {

    public HTTPErr(HTTPErrType errType) {
        super(errType);
    }

    public HTTPErr(HTTPErrType errType, Err<?> cause) {
        super(errType, cause);
    }

    public HTTPErr(HTTPErrType errType, Throwable cause) {
        super(errType, cause);
    }

    public HTTPErr(HTTPErrType errType, String msg) {
        super(errType, msg);
    }

    public HTTPErr(HTTPErrType errType, String msg, Err<?> cause) {
        super(errType, msg, cause);
    }

    public HTTPErr(HTTPErrType errType, String msg, Throwable cause) {
        super(errType, msg, cause);
    }

    /**
     * Io is the type used when asText and asFile wrap an IOException.
     */
    public enum HTTPErrType {
        InvalidUri, Io

    }

}
