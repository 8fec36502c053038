/*
 * Re-exports the HTTP client's timed input stream under this package, passing executor, stream,
 * timeout and pool flag through unchanged.
 */
package de.brilaro.core.io;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;

/**
 * An input stream whose reads and close give up after a timeout (see {@link de.brilaro.httpclient.TimedInputStream}).
 */
public class TimedInputStream extends de.brilaro.httpclient.TimedInputStream {

    public TimedInputStream(ExecutorService exec, InputStream stream, long timeout, boolean destroyPool) {
        super(exec, stream, timeout, destroyPool);
    }
}
