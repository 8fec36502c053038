/*
 * Wraps throwables from I/O, file, socket and SSL code in an Err tagged with an IOErrType, so
 * callers can branch on a small set of categories instead of on exception classes. fromException
 * hands the throwable to a Lang.match table of type checks. SSL and socket exceptions get a nested
 * SSLErr or SocketErr cause, while the others keep the throwable itself as the cause through wrap.
 * A throwable matching none of the listed types goes to a handler that scans its message for
 * disk-full phrases and otherwise tags it Other.
 */
package io;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLockInterruptionException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import std.Err;
import std.Lang;
import std.Result;

public class IOErr extends Err<IOErr.IOErrType> {

    /**
     * Categories an IOErr carries; Other covers everything the mapping in fromAndroidException
     * does not single out.
     */
    public enum IOErrType {
        Timeout,
        Interrupt,
        EndOfFile,
        ClosedChannel,
        NotFound,
        NotEnoughSpace,
        SSL,
        Socket,
        AccessDenied,
        Other
    }

    public IOErr(IOErrType type) {
        super(type);
    }

    public IOErr(IOErrType type, Err<?> cause) {
        super(type, cause);
    }

    public IOErr(IOErrType type, Throwable cause) {
        super(type, cause);
    }

    public IOErr(IOErrType type, String message) {
        super(type, message);
    }

    public IOErr(IOErrType type, String message, Err<?> cause) {
        super(type, message, cause);
    }

    public IOErr(IOErrType type, String message, Throwable cause) {
        super(type, message, cause);
    }

    /**
     * Builds a failed Result holding a bare NotFound error, with no message or cause; T is taken
     * from the caller's context.
     */
    public static <T> Result<T, IOErr> notFound() {
        return Result.err(new IOErr(IOErrType.NotFound));
    }

    public static IOErr fromException(Throwable e) {
        return fromAndroidException(e);
    }

    /**
     * Lowercase phrases matched as substrings of the lowercased message; e.g. "write failed:
     * ENOSPC" contains "enosp" and maps to NotEnoughSpace.
     */
    private static final String[] DISK_FULL = {
            "there is not enough space on the disk",
            "not enough space",
            "no space left on device",
            "enosp",
    };

    private static IOErr fromAndroidException(Throwable e) {


        // The cases named by class-name strings ignore their lambda argument and wrap the outer e,
        // so the cause is still the throwable as passed in. SSL and socket cases use the Err-cause
        // constructor with an SSLErr or SocketErr instead of the raw throwable.
        return Lang.match(e,

                Lang.unmatched(o ->
                {
                    // A null message cannot be scanned, so it goes straight to Other.
                    if (e.getMessage()!=null) {
                        // Locale.US keeps the lowercasing independent of the default locale, so
                        // the ASCII phrases still match.
                        String message = e.getMessage().toLowerCase(Locale.US);
                        for (String phrase : DISK_FULL) {
                            if (message.contains(phrase)) {
                                return wrap(IOErrType.NotEnoughSpace, e);
                            }
                        }
                        // A message is present but contains none of the phrases.
                        return wrap(IOErrType.Other, e);
                    } else return wrap(IOErrType.Other, e);
                }),

                Lang.is(EOFException.class, x -> wrap(IOErrType.EndOfFile, x)),
                Lang.is(Files.AccessDeniedException.class, x -> wrap(IOErrType.AccessDenied, x)),
                Lang.is(InterruptedException.class, x -> wrap(IOErrType.Interrupt, x)),
                Lang.is(SocketTimeoutException.class, x -> wrap(IOErrType.Timeout, x)),
                Lang.is("java.nio.channels.InterruptedByTimeoutException", i -> wrap(IOErrType.Timeout, e)),
                Lang.is(InterruptedIOException.class, x -> wrap(IOErrType.Interrupt, x)),
                Lang.is(FileLockInterruptionException.class, x -> wrap(IOErrType.Interrupt, x)),

                Lang.is(ClosedChannelException.class, x -> wrap(IOErrType.ClosedChannel, x)),
                Lang.is(ClosedByInterruptException.class, x -> wrap(IOErrType.ClosedChannel, x)),
                Lang.is(AsynchronousCloseException.class, x -> wrap(IOErrType.ClosedChannel, x)),

                Lang.is(FileNotFoundException.class, x -> wrap(IOErrType.NotFound, x)),

                Lang.is(SSLException.class, x -> new IOErr(IOErrType.SSL, SSLErr.fromException(x))),
                Lang.is(SSLHandshakeException.class, x -> new IOErr(IOErrType.SSL, SSLErr.fromException(x))),
                Lang.is(SSLKeyException.class, x -> new IOErr(IOErrType.SSL, SSLErr.fromException(x))),
                Lang.is(SSLPeerUnverifiedException.class, x -> new IOErr(IOErrType.SSL, SSLErr.fromException(x))),
                Lang.is(SSLProtocolException.class, x -> new IOErr(IOErrType.SSL, SSLErr.fromException(x))),
                Lang.is("android.net.http.SslError", i -> new IOErr(IOErrType.SSL, SSLErr.fromException(e))),

                Lang.is(SocketException.class, x -> new IOErr(IOErrType.Socket, SocketErr.fromException(x))),
                Lang.is(UnknownHostException.class, x -> new IOErr(IOErrType.Socket, SocketErr.fromException(x))),
                Lang.is(BindException.class, x -> new IOErr(IOErrType.Socket, SocketErr.fromException(x))),
                Lang.is(ConnectException.class, x -> new IOErr(IOErrType.Socket, SocketErr.fromException(x))),
                Lang.is(NoRouteToHostException.class, x -> new IOErr(IOErrType.Socket, SocketErr.fromException(x))),
                Lang.is(PortUnreachableException.class, x -> new IOErr(IOErrType.Socket, SocketErr.fromException(x))),

                Lang.is(TimeoutException.class, x -> wrap(IOErrType.Timeout, x))
        );
    }

    /**
     * Shared path for the plain categories: the throwable itself becomes the cause.
     */
    private static IOErr wrap(IOErrType type, Throwable e) {
        return new IOErr(type, e);
    }
}
