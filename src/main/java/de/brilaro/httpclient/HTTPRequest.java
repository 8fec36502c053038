package de.brilaro.httpclient;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import std.None;
import std.Result;

/**
 * An immutable set of request settings; the engine carries it out. The headers are made read-only
 * by HTTPRequestBuilder.prepare.
 */
public class HTTPRequest {
    private final HTTPBody mBody;
    private final Map<String, List<String>> mHeaders;
    private final long mConnectionTimeout;
    private final TimeUnit mConnectionTimeoutTU;
    private final long mRequestTimeout;
    /**
     * A null TimeUnit together with a negative timeout means the engine default applies, following
     * the convention used by HTTPRequestBuilder.
     */
    private final TimeUnit mRequestTimoutTU;
    private final boolean mForceTimeout;
    private final ExecutorService mForcedTimeoutExecutor;
    private final CharSequence mUrl;
    private final String mMethod;
    private final HTTPClientEngine mEngine;
    private final boolean mMetrics;


    /**
     * Instantiates a new HTTP request.
     *  @param body             the request body, maybe null
     * @param headers          a list of headers
     * @param connectionTimeout the connection timeout
     * @param connectionTimeoutTU the time unit of connection timeout
     * @param requestTimeout    the read/write timeout of the request
     * @param requestTimoutTU   the time unit of the read/write timeout
     * @param forceTimeout      enables a special mode in which a executor service is
     *                          used to interrupt the execution. This may result in unreliable execution behavior
     *                          but at least a timeout indicator as the body stream is simply closed by force. Note: that
     *                          the execution may be blocked and so is the calling thread.
     * @param forcedTimeoutExecutor the executor used to interrupt the execution during forceTimeout mode.
     * @param url               the URL to use
     * @param method            the method to use
     * @param metrics           if true metrics are enabled
     * @param engine            the SPI engine to use
     */
    public HTTPRequest(HTTPBody body, Map<String, List<String>> headers, long connectionTimeout, TimeUnit connectionTimeoutTU, long requestTimeout, TimeUnit requestTimoutTU, boolean forceTimeout, ExecutorService forcedTimeoutExecutor, CharSequence url, String method, boolean metrics, HTTPClientEngine engine) {
        mBody = body;
        mHeaders = headers;
        mConnectionTimeout = connectionTimeout;
        mConnectionTimeoutTU = connectionTimeoutTU;
        mRequestTimeout = requestTimeout;
        mRequestTimoutTU = requestTimoutTU;
        mForceTimeout = forceTimeout;
        mForcedTimeoutExecutor=forcedTimeoutExecutor;
        mUrl = url;
        mMethod = method;
        mEngine = engine;
        mMetrics = metrics;
    }

    public boolean areMetricsEnabled(){
        return mMetrics;
    }

    public HTTPBody getBody() {
        return mBody;
    }

    public long getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public TimeUnit getConnectionTimeoutTU() {
        return mConnectionTimeoutTU;
    }

    public HTTPClientEngine getEngine() {
        return mEngine;
    }

    public boolean isForceTimeout() {
        return mForceTimeout;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public String getMethod() {
        return mMethod;
    }


    public long getReadWriteTimeout() {
        return mRequestTimeout;
    }

    public TimeUnit getRequestTimoutTU() {
        return mRequestTimoutTU;
    }

    public CharSequence getUrl() {
        return mUrl;
    }

    /**
     * Executes this request and writes the result back to the given output stream.
     * @param out the stream to write to.
     */
    public Result<HTTPResponse<None>, HTTPErr> execute(final OutputStream out) {
        // The whole response is copied into out; out is not closed here, since the caller owns it.
        return getEngine().execute(this, (response, inputStream) -> {
            InternalUtil.transfer(inputStream, out);
            return None.NIL;
        });

    }

    /**
     * Executes the HTTPRequest with the given {@link HttpResponseStreamConsumer}
     * @param consumer the consumer
     * @param <T> the generic transformed result type
     * @return the {@link HTTPResponse} result or a {@link HTTPErr}
     */
    public <T> Result<HTTPResponse<T>, HTTPErr> execute(HttpResponseStreamConsumer<T> consumer) {
        return getEngine().execute(this, consumer);
    }

    @Override
    public String toString() {
        // The string starts with ", " and "mBody=" has no separator before it; this text is for
        // display only.
        return "HTTPRequest{" +
                ", mMethod='" + mMethod + '\'' +
                ", mUrl=" + mUrl +
                ", headers=" + mHeaders +
                "mBody=" + mBody +
                '}';
    }

    public ExecutorService getForcedTimeoutExecutor() {
        return mForcedTimeoutExecutor;
    }
}
