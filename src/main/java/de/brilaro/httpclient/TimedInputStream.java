package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps an {@link InputStream} and will quit on a given time span if the {@link #read} methods
 * are called.
 */
public class TimedInputStream extends InputStream {

    private long toClose;
    private long toRead;
    private final ExecutorService exec;
    private final InputStream stream;
    private boolean destroyPool;

    /**
     * Creates this instance with an
     * new {@link java.util.concurrent.Executors#newFixedThreadPool(int)}. A single thread will
     * serve all concurrent tasks. The timeout will be applied to the {@link #close()} and the
     * {@link #read} calls as well.
     */
    public TimedInputStream(final InputStream stream, final long timeout) {
        this(Executors.newFixedThreadPool(1,
                r -> {
                    final Thread t = new Thread(ThreadUtils.getUppermostThreadGroup(), r);
                    t.setName("TimeInputStream@" + stream);
                    return t;
                }), stream, timeout, true);
    }

    /**
     * Creates this instance. If {@code destroyPool} is true, the pool will be terminated
     * when closing the input stream. The timeout will be applied to the {@link #close()} and the
     * {@link #read} calls as well.
     */
    public TimedInputStream(final ExecutorService exec, final InputStream stream, final long timeout, final boolean destroyPool) {
        this.toClose = timeout;
        this.toRead = timeout;
        this.exec = exec;
        this.stream = stream;
        this.destroyPool = destroyPool;
    }

    @Override
    public int read() throws IOException {
        try {
            // Each call hands the read to the executor and waits at most toRead milliseconds.
            // After a timeout the task keeps running and may still consume data from the
            // underlying stream.
            Future<Integer> f = exec.submit(() -> stream.read());
            return f.get(toRead, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is thrown, so callers further up
            // can still see it.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException e) {
            throw new IOException(e);
        } catch (TimeoutException e) {
            throw new SocketTimeoutException();
        }
    }

    @Override
    public int read(final byte[] buffer) throws IOException {
        try {
            Future<Integer> f = exec.submit(() -> stream.read(buffer));
            return f.get(toRead, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException e) {
            throw new IOException(e);
        } catch (TimeoutException e) {
            throw new SocketTimeoutException();
        }
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int count) throws IOException {
        try {
            Future<Integer> f = exec.submit(() -> stream.read(buffer, offset, count));
            return f.get(toRead, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException e) {
            throw new IOException(e);
        } catch (TimeoutException e) {
            throw new SocketTimeoutException();
        }
    }

    @Override
    public void close() throws IOException {
        // With a shared executor, close returns at once and never closes the wrapped stream; the
        // owner of the pool has to close it.
        if (!destroyPool) {
            return;
        }
        // Pending reads may finish for up to toClose milliseconds. The wrapped stream is then
        // closed even if they have not, or if the wait is interrupted.
        exec.shutdown();
        try {
            exec.awaitTermination(toClose, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        } finally {
            stream.close();
        }
    }
}
