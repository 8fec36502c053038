/*
 * Classifies a throwable as a SocketErr by its java.net exception class and keeps it as the cause;
 * throwables of other classes become Other. The one-argument constructor makes an error with no
 * cause.
 */
package io;

import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import std.Err;
import std.Lang;

/**
 * A socket (network) error, classified by {@link SocketErrType}.
 */
public class SocketErr extends Err<SocketErr.SocketErrType> {

    public enum SocketErrType {
        UnknownHost,
        ConnectionRefused,
        NoRouteToHost,
        PortUnreachable,
        Bind,
        Timeout,
        Other
    }

    public SocketErr(SocketErrType type) {
        super(type);
    }

    public SocketErr(SocketErrType type, Throwable cause) {
        super(type, cause);
    }

    /**
     * ConnectException maps to ConnectionRefused. None of the six java.net classes extends
     * another, so the order of the cases does not decide the type, and a plain SocketException
     * falls to Other.
     */
    public static SocketErr fromException(Throwable e) {
        return Lang.match(e,
                Lang.unmatched(o -> new SocketErr(SocketErrType.Other, e)),
                Lang.is(UnknownHostException.class, x -> new SocketErr(SocketErrType.UnknownHost, x)),
                Lang.is(ConnectException.class, x -> new SocketErr(SocketErrType.ConnectionRefused, x)),
                Lang.is(NoRouteToHostException.class, x -> new SocketErr(SocketErrType.NoRouteToHost, x)),
                Lang.is(PortUnreachableException.class, x -> new SocketErr(SocketErrType.PortUnreachable, x)),
                Lang.is(BindException.class, x -> new SocketErr(SocketErrType.Bind, x)),
                Lang.is(SocketTimeoutException.class, x -> new SocketErr(SocketErrType.Timeout, x))
        );
    }
}
