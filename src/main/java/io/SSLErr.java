/*
 * Classifies a throwable as an SSLErr by its exception class and keeps the throwable as the cause.
 * fromException lists one Lang.is case per javax.net.ssl exception class and a Lang.unmatched case
 * that yields Other for any other throwable.
 */
package io;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import std.Err;
import std.Lang;

/**
 * A TLS/SSL error, classified by {@link SSLErrType}.
 */
public class SSLErr extends Err<SSLErr.SSLErrType> {

    public enum SSLErrType {
        Handshake,
        Key,
        PeerUnverified,
        Protocol,
        Other
    }

    public SSLErr(SSLErrType type, Throwable cause) {
        super(type, cause);
    }

    /**
     * None of the four javax.net.ssl classes extends another, so the order of the cases does not
     * decide the type.
     */
    public static SSLErr fromException(Throwable e) {
        return Lang.match(e,
                Lang.unmatched(o -> new SSLErr(SSLErrType.Other, e)),
                Lang.is(SSLHandshakeException.class, x -> new SSLErr(SSLErrType.Handshake, x)),
                Lang.is(SSLKeyException.class, x -> new SSLErr(SSLErrType.Key, x)),
                Lang.is(SSLPeerUnverifiedException.class, x -> new SSLErr(SSLErrType.PeerUnverified, x)),
                Lang.is(SSLProtocolException.class, x -> new SSLErr(SSLErrType.Protocol, x))
        );
    }
}
