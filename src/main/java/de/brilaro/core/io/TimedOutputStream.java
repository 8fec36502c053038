/*
 * Re-exports the HTTP client's timed output stream under this package, passing executor, stream,
 * timeout and pool flag through unchanged.
 */
package de.brilaro.core.io;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

/**
 * An output stream whose writes and close give up after a timeout (see {@link de.brilaro.httpclient.TimedOutputStream}).
 */
public class TimedOutputStream extends de.brilaro.httpclient.TimedOutputStream {

    public TimedOutputStream(ExecutorService exec, OutputStream stream, long timeout, boolean destroyPool) {
        super(exec, stream, timeout, destroyPool);
    }
}
