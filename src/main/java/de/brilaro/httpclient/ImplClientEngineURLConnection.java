/*
 * Sends an HTTPRequest through HttpURLConnection and turns the outcome into a Result holding
 * either a typed HTTPResponse or an HTTPErr. execute sets timeouts, headers and body streaming,
 * writes the body, and reads the response code. It then wraps the body stream for forced timeouts,
 * gzip decoding and byte counting, and hands it to the consumer, which produces the content. On
 * failure, known transient errors are retried once if no body bytes were read, and an
 * unauthenticated-challenge error is mapped to 401. Otherwise the consumer gets an empty body with
 * whatever response code is still available. With metrics enabled, each phase's duration is
 * logged.
 */
package de.brilaro.httpclient;

import io.IOErr;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.None;
import std.Result;

class ImplClientEngineURLConnection implements HTTPClientEngine {
    private Logger mLogger = LoggerFactory.getLogger(getClass());

    /**
     * Returns 0 when metrics are off; stop checks the same flag, so that 0 is never used in a
     * duration.
     */
    private long getTime(HTTPRequest req) {
        if (req.areMetricsEnabled()) {
            return System.currentTimeMillis();
        }
        return 0;
    }

    /**
     * Duration is the current time minus start; e.g. start 1000 and now 1250 log "{250ms}".
     */
    private void stop(HTTPRequest req, long start, String name) {
        if (req.areMetricsEnabled()) {
            long duration = getTime(req)-start;
            Logger logger = LoggerFactory.getLogger(getClass());
            logger.info(req.getMethod()+": "+req.getUrl()+" ["+name+"] {"+duration+"ms} => "+req);
        }
    }

    boolean isInterruption(Exception ex) {
        if (ex instanceof InterruptedException || ex instanceof InterruptedIOException) {
            return true;
        }
        return false;
    }

    /**
     * Re-sets the thread's interrupt flag after an interruption is caught and turned into a
     * Result, so callers can still observe it.
     */
    void preserveInterruptionState(Exception ex) {
        if (isInterruption(ex)) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public <T> Result<HTTPResponse<T>, HTTPErr> execute(HTTPRequest request, HttpResponseStreamConsumer<T> consumer) {
        // The public entry allows exactly one retry; the retry itself passes false.
        return execute(request, consumer, true);
    }

    private <T> Result<HTTPResponse<T>, HTTPErr> execute(HTTPRequest request, HttpResponseStreamConsumer<T> consumer, boolean allowRetry) {
        long t0 = getTime(request);
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url;
            try {
                // A malformed URL returns InvalidUri before any connection exists, so the outer
                // finally skips disconnect and only logs the total duration.
                url = new URL(request.getUrl().toString());
            } catch (MalformedURLException e) {
                return Result.err(new HTTPErr(HTTPErr.HTTPErrType.InvalidUri, e));
            }
            long di=0;
            // bytes already consumed from the response body, such a request is not retried
            long written = 0;
            // Tells the error path whether the consumer already ran, so the fallback does not
            // invoke it a second time.
            boolean consumerCalled = false;

            try {
                di=getTime(request);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                stop(request,di,"openConnection");
                // -1 leaves the connection default; otherwise the value is converted to
                // milliseconds via its own unit, e.g. 30 SECONDS becomes 30000, and cast to int.
                if (request.getConnectionTimeout() != -1) {
                    httpUrlConnection.setConnectTimeout((int) request.getConnectionTimeoutTU().toMillis(request.getConnectionTimeout()));
                }
                if (request.getReadWriteTimeout() != -1) {
                    httpUrlConnection.setReadTimeout((int) request.getRequestTimoutTU().toMillis(request.getReadWriteTimeout()));
                }
                httpUrlConnection.setRequestMethod(request.getMethod());

                // Multiple values are joined with commas, e.g. ["a","b"] becomes "a,b"; the
                // trailing comma is cut, and an empty list sends an empty string.
                for (Map.Entry<String, List<String>> h : request.getHeaders().entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    for (String v : h.getValue()) {
                        sb.append(v);
                        sb.append(',');
                    }
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                    }

                    httpUrlConnection.setRequestProperty(h.getKey(), sb.toString());
                }

                // The check uses the literal key "Content-Type", matched as the request's header
                // map compares keys.
                if (!request.getHeaders().containsKey("Content-Type")) {
                    httpUrlConnection.setRequestProperty("Content-Type", "*/*");
                }

                boolean hasPayload = request.getBody() != null;

                httpUrlConnection.setDoInput(true);
                // Output is enabled only when there is a body to write.
                httpUrlConnection.setDoOutput(hasPayload);
                httpUrlConnection.setUseCaches(false);

                if (hasPayload) {
                    // A known length uses fixed-length streaming, with the long overload above int
                    // range; -1 means unknown and switches to 1024-byte chunks.
                    if (request.getBody().getLength() != -1) {
                        if (request.getBody().getLength() > Integer.MAX_VALUE) {
                            httpUrlConnection.setFixedLengthStreamingMode(request.getBody().getLength());
                        } else {
                            httpUrlConnection.setFixedLengthStreamingMode((int) request.getBody().getLength());
                        }
                    } else {
                        // unknown body length
                        httpUrlConnection.setChunkedStreamingMode(1024);
                    }




                    long t=getTime(request);
                    // The copy is effectively final so the lambda can capture it.
                    HttpURLConnection urlConnection=httpUrlConnection;
                    // Passed with canForceTimeout false, so the write is never submitted to the
                    // executor; a forced timeout instead wraps the sink in a TimedOutputStream.
                    // The sink is closed in every case.
                    exec(request, () -> {
                        OutputStream sink = urlConnection.getOutputStream();
                        try {
                            if(request.isForceTimeout()){
                                sink=new TimedOutputStream(request.getForcedTimeoutExecutor(),sink,request.getConnectionTimeoutTU().toMillis(request.getConnectionTimeout()),false);
                            }
                            request.getBody().write(sink);
                        } finally {
                            sink.close();
                        }

                        return None.NIL;
                    }, false);
                    stop(request,t,"requestBody written");
                }

                // The response code is read through exec, so with a forced timeout this wait is
                // bounded by the connection timeout.
                int responseCode = exec(request,httpUrlConnection::getResponseCode,true);

                HttpURLConnection urlConnection = httpUrlConnection;
                InputStream is = exec(request, () -> {
                    // Only 2xx reads the regular stream; every other code reads the error stream,
                    // which may be null.
                    if (responseCode >= 200 && responseCode < 300) {
                        return urlConnection.getInputStream();
                    } else {
                        return urlConnection.getErrorStream();
                    }
                }, true);

                // A null stream is left unwrapped and takes the empty-body branch below.
                if(is!=null && request.isForceTimeout()){
                    is=new TimedInputStream(request.getForcedTimeoutExecutor(),is,request.getConnectionTimeoutTU().toMillis(request.getConnectionTimeout()),false);
                }


                Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();
                if (is != null) {
                    try {
                        // The gzip decoder goes on before the counting wrapper, so getReadBytes
                        // counts decoded bytes.
                        if (InternalUtil.containsValue(headerFields, "Content-Encoding", "gzip")) {
                            is = new GZIPInputStream(is);
                        }

                        // The counting wrapper is always applied, which makes the cast below hold
                        // on the success path; a missing Content-Length reports 0 from available.
                        Long len = InternalUtil.getFirstValueAsLong(headerFields, "Content-Length");
                        if (len != null) {
                            is = new AvailableInputStream(is, len);
                        } else {
                            is = new AvailableInputStream(is, 0);
                        }
                        // The consumer sees code and headers with no content yet; setContent then
                        // builds the typed response from its result.
                        HTTPResponse<None> resp = HTTPResponse.create(request, responseCode, headerFields, None.NIL);
                        long t2 = getTime(request);
                        consumerCalled = true;
                        T result = consumer.onConsume(resp, is);
                        stop(request,t2,"consume: regular");
                        // Also set in the finally block below, so bytes read before an exception
                        // thrown by the consumer still prevent a retry.
                        written = ((AvailableInputStream) is).getReadBytes();
                        //noinspection unchecked
                        return Result.ok(resp.setContent(result));
                    } finally {
                        // The check matters because the stream may still be the raw or timed
                        // stream if an exception came before wrapping, e.g. from the
                        // GZIPInputStream constructor reading the header.
                        if (is instanceof AvailableInputStream) {
                            written = ((AvailableInputStream) is).getReadBytes();
                        }
                        is.close();
                    }
                } else { // no response body stream available
                    // Without a body stream, the consumer still runs, with a zero-length stream.
                    HTTPResponse<None> resp = HTTPResponse.create(request, responseCode, headerFields, None.NIL);
                    long t2 = getTime(request);
                    consumerCalled = true;
                    T result = consumer.onConsume(resp, new ByteArrayInputStream(new byte[0]));
                    stop(request,t2,"consume: empty");
                    //noinspection unchecked
                    return Result.ok(resp.setContent(result));
                }
            } catch (Exception e) {
                try {

                    mLogger.warn("request failed with exception {} ({})", request.getUrl(), e.toString());

                    // Message fragments that mark a dropped connection or failed handshake,
                    // treated as worth one retry.
                    String[] logConds = new String[]{
                            "Connection reset by peer",
                            "error during system call, Broken pipe",

                            "SSL routines:ssl3_read_bytes:TLSV1_ALERT_INAPPROPRIATE_FALLBACK",
                            "Handshake failed",
                    };
                    for (String cond : logConds) {
                        // An EOFException matches on the first iteration whatever its message.
                        // E.g. "Connection reset by peer" with 0 bytes read on the first attempt
                        // recurses with allowRetry false. A second such failure returns an Io
                        // error.
                        if ((e.getMessage() != null && e.getMessage().contains(cond)) || e instanceof EOFException) {
                            mLogger.warn("detected ssl-timeout bug, retry again...");
                            if (written != 0) {
                                mLogger.warn("... cannot retry, already written {} bytes into the sink", written);
                                return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));

                            } else if (!allowRetry) {
                                mLogger.warn("... cannot retry, already retried once");
                                return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
                            } else {
                                // The retry runs before this attempt's outer finally disconnects
                                // its own connection.
                                return execute(request, consumer, false);
                            }
                        }
                    }
                    // the connection may throw instead of reporting an unauthorized response
                    String clogAuth="No authentication challenges found";
                    if (e.getMessage() != null && e.getMessage().contains(clogAuth)) {
                        mLogger.warn("handling implementation bug, the following is an SDK bug: ",e.toString());
                        mLogger.warn("not critical, mapping to -> {}",HttpURLConnection.HTTP_UNAUTHORIZED);

                        HTTPResponse<None> resp = HTTPResponse.create(request, HttpURLConnection.HTTP_UNAUTHORIZED, new TreeMap<>(), None.NIL);
                        try {
                            T result = consumer.onConsume(resp, new ByteArrayInputStream(new byte[0]));
                            //noinspection unchecked
                            return Result.ok(resp.setContent(result));
                        }catch(IOException io){
                            mLogger.warn("sdk bug + IOException in consumer");
                            // The returned error wraps the original request exception, not the
                            // consumer's IOException.
                            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
                        }

                    }

                    try {
                        // The fallback runs only if the consumer has not run yet, the failure was
                        // not an interruption, and a connection exists. It asks for the response
                        // code again and gives the consumer empty headers and body. Any exception
                        // here, including a non-IO consumer failure, drops through to the generic
                        // Io error.
                        if (!consumerCalled && !isInterruption(e) && httpUrlConnection != null) {
                            HTTPResponse<None> resp = HTTPResponse.create(request, exec(request, httpUrlConnection::getResponseCode, true), new TreeMap<>(), None.NIL);
                            try {
                                T result = consumer.onConsume(resp, new ByteArrayInputStream(new byte[0]));

                                //noinspection unchecked
                                return Result.ok(resp.setContent(result));
                            } catch (IOException io) {
                                mLogger.warn("sdk bug + IOException in consumer");
                                return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
                            }
                        }
                    } catch (Exception ignored) {
                        // no response code available
                    }
                    mLogger.warn("http request failed entirely, even no return code is available: ",e.toString());
                    return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
                } finally {
                    // Runs on every exit from the catch block, including the recursive retry.
                    preserveInterruptionState(e);
                }

            }
        } finally {
            if (httpUrlConnection != null) {
                try {
                    HttpURLConnection urlConnection = httpUrlConnection;
                    // Disconnect may also go through the forced-timeout executor; a failure is
                    // only logged, so it never replaces the returned Result.
                    exec(request, () -> {
                        urlConnection.disconnect();
                        return Result.none();
                    }, true);
                } catch (Exception exx) {
                    mLogger.warn("disconnect failed with exception {} ({})",request.getUrl(),exx.toString());
                }
            }

            stop(request, t0, "entire duration");
        }
    }


    /**
     * Executes the given task with the timeout from the request, but potentially uses the forced executor to wrap the given task.
     */
    private <T> T exec(HTTPRequest req, Callable<T> task, boolean canForceTimeout) throws Exception {
        // With a forced timeout and canForceTimeout set, the task runs on the request's executor,
        // and get waits at most the connection timeout. Expiry throws TimeoutException, and task
        // failures arrive wrapped in ExecutionException; both reach the caller's catch as plain
        // exceptions.
        if (req.isForceTimeout() && canForceTimeout) {
            return req.getForcedTimeoutExecutor().submit(task).get(req.getConnectionTimeout(), req.getConnectionTimeoutTU());
        } else {
            return task.call();
        }
    }


    /**
     * Counts bytes passed through read and skip, and reports a fixed available value taken from
     * the response length.
     */
    public static final class AvailableInputStream extends InputStream {
        private final InputStream mDelegate;
        private final long mAvailable;
        private long mReadBytes;

        public AvailableInputStream(InputStream is, long available) {
            mDelegate = is;
            mAvailable = available;
        }

        @Override
        public int available() throws IOException {
            // The value stays fixed while bytes are consumed: with Content-Length 500, it is still
            // 500 after 200 bytes are read.
            return (int) mAvailable;
        }

        public long getReadBytes() {
            return mReadBytes;
        }

        public long getStreamLength() {
            return mAvailable;
        }

        @Override
        public void close() throws IOException {
            mDelegate.close();
        }

        @Override
        public void mark(int readlimit) {
            mDelegate.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return mDelegate.markSupported();
        }

        @Override
        public int read() throws IOException {
            int res = mDelegate.read();
            // End of stream (-1) is not counted as a byte.
            if (res != -1) {
                mReadBytes += 1;
            }
            return res;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int res = mDelegate.read(b);
            // Only positive results add to the count, so -1 at end of stream and 0-byte reads
            // leave it unchanged.
            if (res > 0) {
                mReadBytes += res;
            }
            return res;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int res = mDelegate.read(b, off, len);
            if (res > 0) {
                mReadBytes += res;
            }
            return res;
        }

        @Override
        public void reset() throws IOException {
            mDelegate.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            long res = mDelegate.skip(n);
            // Only bytes actually skipped count as consumed, which the retry decision relies on.
            if (res > 0) {
                mReadBytes += res;
            }
            return res;
        }
    }
}
