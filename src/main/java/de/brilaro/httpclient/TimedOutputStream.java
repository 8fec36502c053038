package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps an {@link OutputStream} and will quit on a given time span if the
 * {@link #write(int)}, {@link #write(byte[])}
 * or
 * {@link #write(byte[], int, int)}
 * methods are called.
 */
public class TimedOutputStream extends OutputStream {

    private long toClose;
    private long toWrite;
    private final ExecutorService exec;
    private final OutputStream stream;
    private boolean destroyPool;

    /**
     * Creates this instance with an
     * new {@link java.util.concurrent.Executors#newFixedThreadPool(int)}. A single thread will
     * serve all concurrent tasks. The timeout will be applied to the {@link #close()} and the
     * {@link #write} calls as well.
     */
    public TimedOutputStream(final OutputStream stream, final long timeout) {
        this(Executors.newFixedThreadPool(1,
                runnable -> {
                    final Thread t = new Thread(ThreadUtils.getUppermostThreadGroup(), runnable);
                    t.setName("TimeOutputStream@" + stream);
                    return t;
                }), stream, timeout, true);
    }

    /**
     * Creates this instance. If {@code destroyPool} is true, the pool will be terminated
     * when closing the output stream. The timeout will be applied to the {@link #close()} and the
     * {@link #write} calls as well.
     */
    public TimedOutputStream(final ExecutorService exec, final OutputStream stream, final long timeout, final boolean destroyPool) {
        this.toClose = timeout;
        this.toWrite = timeout;
        this.exec = exec;
        this.stream = stream;
        this.destroyPool = destroyPool;
    }

    @Override
    public void write(final int oneByte) throws IOException {
        try {
            // Each write waits at most toWrite milliseconds. After a timeout the write may still
            // complete in the background, so it is unknown how much data was written.
            Future<Void> f = exec.submit(() -> {
                stream.write(oneByte);
                return null;
            });
            f.get(toWrite, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        } catch (ExecutionException e) {
            throw new IOException(e);
        } catch (TimeoutException e) {
            throw new SocketTimeoutException();
        }
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        try {
            Future<Void> f = exec.submit(() -> {
                stream.write(buffer);
                return null;
            });
            f.get(toWrite, TimeUnit.MILLISECONDS);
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
    public void write(final byte[] buffer, final int offset, final int count) throws IOException {
        try {
            Future<Void> f = exec.submit(() -> {
                stream.write(buffer, offset, count);
                return null;
            });
            f.get(toWrite, TimeUnit.MILLISECONDS);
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
    public void flush() throws IOException {
        try {
            Future<Void> f = exec.submit(() -> {
                stream.flush();
                return null;
            });
            f.get(toWrite, TimeUnit.MILLISECONDS);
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
        // With a shared executor, close flushes but returns without closing the wrapped stream.
        if (!destroyPool) {
            flush();
            return;
        }
        // shutdown lets queued writes drain for up to toClose milliseconds. The stream is closed
        // in the finally block whatever the outcome.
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
