package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import io.IOErr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.None;
import std.Result;

/**
 * Very simple to use HTTP Client. It may be setup manually with default parameters before
 * an instance is used by any functional or direct method call.
 * <p>
 * {@link #asText(HTTPRequest)} is probably the most common
 */
public class HTTPRequestBuilder {

    /**
     * Sent as User-Agent by the convenience methods.
     */
    private static final String V_USERAGENT = "wdy-httpclient";
    private static long DEFAULT_CONNECTION_TIMEOUT_MS = -1;
    private static long DEFAULT_REQUEST_TIMEOUT_MS = -1;
    private static Logger sLogger = LoggerFactory.getLogger(HTTPRequestBuilder.class);
    private static boolean mForceTimeoutDefault = false;
    private static ThreadGroup sThreadGroup;
    private static ExecutorService sForcedTimeoutExecutor;
    private static HTTPClientEngine sHttpDefaultEngine;


    /**
     * Size of the forced-timeout executor; it is read only when the class is first initialised.
     */
    static int NUM_CHECK_THREADS = 16; // only for the initial default setup


    static {
        // on android the number of threads depends on the sdk version
        try {
            // Reflection keeps this from depending on Android at compile time; on other platforms
            // the class lookup fails and the default of 16 is kept.
            Class c = Class.forName("android.os.Build$VERSION");
            NUM_CHECK_THREADS = 4;
            // Android SDK levels 21 and 23 raise the thread count to 8 and 16; older levels use 4.
            int SDK_INT = c.getDeclaredField("SDK_INT").getInt(c);
            if (SDK_INT >= 21) {
                NUM_CHECK_THREADS = 8;
            }
            if (SDK_INT >= 23) {
                NUM_CHECK_THREADS = 16;
            }
        } catch (Exception e) {
            //ignore
        }
    }

    static {
        sThreadGroup = ThreadUtils.getUppermostThreadGroup();
        // The executor is shared by all requests and is passed along even when force-timeout mode
        // is off.
        sForcedTimeoutExecutor = new ForkedExecutorService(NUM_CHECK_THREADS,new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "HTTPClient-forceTimeout"));
       sHttpDefaultEngine = new ImplClientEngineURLConnection();
    }

    private Map<String, List<String>> mHeaders = new TreeMap<>();
    private long mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
    /**
     * These defaults are copied when a builder is created, so setDefaultTimeouts only affects
     * builders made afterwards.
     */
    private TimeUnit mConnectionTimeoutTU = mConnectionTimeout >= 0 ? TimeUnit.MILLISECONDS : null;
    private TimeUnit mRequestTimoutTU = DEFAULT_REQUEST_TIMEOUT_MS >= 0 ? TimeUnit.MILLISECONDS : null;
    private long mRequestTimeout = DEFAULT_REQUEST_TIMEOUT_MS;
    private boolean mForceTimeout = mForceTimeoutDefault;
    private CharSequence mUrl;
    private String mMethod;
    private HTTPBody mBody;
    private HTTPClientEngine mHttpEngine;
    private boolean mMetrics=false;


    public HTTPRequestBuilder setMethod(String method) {
        mMethod = method;
        return this;
    }

    /**
     * If >= 0 this sets the default timeout when establishing a connection.
     * If negative the client default is used.
     *
     * @param connectionTimeoutMs the default connection timeout in milliseconds
     * @param requestTimeoutMs    the default read/write timeout in milliseconds
     */
    public static void setDefaultTimeouts(long connectionTimeoutMs, long requestTimeoutMs) {
        // Static state without synchronisation; call this before builders are created on other
        // threads.
        DEFAULT_REQUEST_TIMEOUT_MS = requestTimeoutMs;
        DEFAULT_CONNECTION_TIMEOUT_MS = connectionTimeoutMs;
    }

    /**
     * Refer to {@link #setForceTimeout(boolean)} but for all newly created connections.
     * @param forceTimeoutDefault true enables the mode
     */
    public static void setForceTimeoutDefault(boolean forceTimeoutDefault) {
        mForceTimeoutDefault = forceTimeoutDefault;
    }

    public HTTPRequestBuilder setMethod(Method method) {
        mMethod = method.name();
        return this;
    }


    public HTTPRequestBuilder setURL(CharSequence host) {
        mUrl = host;
        return this;
    }


    /**
     * Values are added to any existing ones for the key rather than replacing them. TreeMap keys
     * are case-sensitive, so "content-type" and "Content-Type" are separate entries.
     */
    public HTTPRequestBuilder putHeader(String key, String... v) {
        List<String> vals = mHeaders.get(key);
        if (vals == null) {
            vals = new ArrayList<>(2);
            mHeaders.put(key, vals);

        }

        for (String s : v) {
            vals.add(s);
        }
        return this;
    }

    public void setHttpClientEngine(HTTPClientEngine httpClientEngine) {
        mHttpEngine = httpClientEngine;
    }

    public HTTPRequestBuilder setBody(HTTPBody body) {
        mBody = body;
        // A null body throws here.
        String contentType = body.getContentType();
        if (contentType != null) {
            // Replaces any Content-Type set earlier instead of adding a second value.
            mHeaders.remove("Content-Type");
            putHeader("Content-Type", contentType);
        }
        return this;
    }

    public HTTPRequest prepare() {
        // Header lists are wrapped, not copied, so putHeader on this builder after prepare still
        // changes the prepared request's lists.
        Map<String, List<String>> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : mHeaders.entrySet()) {
            headers.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        }
        HTTPClientEngine engine = mHttpEngine;
        if (engine == null) {
            engine = sHttpDefaultEngine;
        }

        return new HTTPRequest(mBody, Collections.unmodifiableMap(headers), mConnectionTimeout, mConnectionTimeoutTU, mRequestTimeout, mRequestTimoutTU, mForceTimeout, sForcedTimeoutExecutor, mUrl, mMethod,mMetrics, engine);
    }

    public HTTPRequestBuilder setMetricsEnabled(boolean metrics){
        mMetrics=metrics;
        return this;
    }

    public HTTPRequestBuilder setConnectionTimeout(long time, TimeUnit tu) {
        mConnectionTimeout = time;
        mConnectionTimeoutTU = tu;
        return this;
    }

    public HTTPRequestBuilder setReadWriteTimeout(long time, TimeUnit tu) {
        mRequestTimeout = time;
        mRequestTimoutTU = tu;
        return this;
    }

    /**
     * If enabled (true) a second thread is employed to an exact timeout. Not enabled (false, default) the timeouts may not work as expected.
     * If enabled and the timeout is exceeded the underlying connection is forced to close or a socket is closed.
     *
     * @param forceTimeout true enables the mode
     * @return this builder
     */
    public HTTPRequestBuilder setForceTimeout(boolean forceTimeout) {
        mForceTimeout = forceTimeout;
        return this;
    }


    @Override
    public String toString() {
        return "HTTPRequestBuilder{" +
                " method='" + mMethod + '\'' +
                ", url=" + mUrl +
                ", headers=" + mHeaders +
                ", body=" + mBody +
                '}';
    }


    /**
     * Executes the given HTTPRequest and considers the content as plain UTF-8 String.
     *
     * @param requestResult the request to execute
     * @return the response or an HTTP error
     */
    public static Result<HTTPResponse<String>, HTTPErr> asText(final HTTPRequest requestResult) {
        // BBuffer avoids copying the response: only the first size() bytes of its array are read.
        final BBuffer baos = new BBuffer();
        // The body is decoded even when the request failed; in that case the error result is
        // returned and the data is discarded.
        Result<HTTPResponse<None>, HTTPErr> res = requestResult.execute(baos);
        String data = null;
        try {
            data = InternalUtil.readUTF(new ByteArrayInputStream(baos.getBackingBuffer(), 0, baos.size()));
        } catch (IOException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
        }

        String finalData = data;
        return res
                .ifOk(v -> Result.ok(v.setContent(finalData)));
    }

    public static Result<HTTPResponse<File>, HTTPErr> asFile(final HTTPRequest httpRequest, File dest) {
        try {
            // The file is created or truncated before the request runs, so on failure it is left
            // empty or partly written.
            try (FileOutputStream fos = new FileOutputStream(dest)) {
                return httpRequest.execute(fos).ifOk(v -> Result.ok(v.setContent(dest)));
            }
        } catch (IOException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
        }
    }

    /**
     * Executes the request and passes the response stream to the given consumer.
     */
    public static <T> Result<HTTPResponse<T>, HTTPErr> asInputStream(final HTTPRequest httpRequest, HttpResponseStreamConsumer<T> streamProducer) {
        return httpRequest.execute(streamProducer);
    }

    /**
     * Executes the request and writes the response content to the given stream.
     */
    public static Result<HTTPResponse<None>, HTTPErr> transferToOutputStream(final HTTPRequest httpRequest, OutputStream outputStream) {
        return httpRequest.execute(outputStream);
    }

    /**
     * Performs a GET request with the given URL. It may be HTTP or HTTPS see {@link HTTPClientEngine}.
     *
     * @param host the URL to send the request
     * @return the response or an HTTP error
     */
    public static Result<HTTPResponse<String>, HTTPErr> getJSON(CharSequence host) {
        HTTPRequestBuilder request = new HTTPRequestBuilder();
        request.setURL(host);
        request.putHeader("User-Agent", V_USERAGENT);
        request.putHeader("Accept", "application/json");
        request.putHeader("Accept-Encoding", "gzip", "deflate");
        request.setMethod(Method.GET);
        return asText(request.prepare());
    }

    /**
     * Performs a text GET request with the given URL. It may be HTTP or HTTPS see {@link HTTPClientEngine}.
     *
     * @param host host the URL to send the request
     * @return the response or an HTTP error
     */
    public static Result<HTTPResponse<String>, HTTPErr> getText(CharSequence host) {
        HTTPRequestBuilder request = new HTTPRequestBuilder();
        request.setURL(host);
        request.putHeader("User-Agent", V_USERAGENT);
        // Sends the same Accept header as getJSON, so servers may answer with JSON.
        request.putHeader("Accept", "application/json");
        request.putHeader("Accept-Encoding", "gzip", "deflate");
        request.setMethod(Method.GET);
        return asText(request.prepare());

    }

    /**
     * Performs a PUT request with the given URL. It may be HTTP or HTTPS see {@link HTTPClientEngine}.
     *
     * @param host the URL to send the request
     * @return the response or an HTTP error
     */
    public static Result<HTTPResponse<String>, HTTPErr> putJSON(CharSequence host, String json) {
        HTTPRequestBuilder request = new HTTPRequestBuilder();
        request.setURL(host);
        request.putHeader("User-Agent", V_USERAGENT);
        request.putHeader("Accept", "application/json");
        request.putHeader("Accept-Encoding", "gzip", "deflate");
        request.setBody(HTTPBody.createFromJSON(json));
        request.setMethod(Method.PUT);
        return asText(request.prepare());
    }

    /**
     * Performs a DELETE request with the given URL. It may be HTTP or HTTPS see {@link HTTPClientEngine}.
     *
     * @param host the URL to send the request
     * @return the response or an HTTP error
     */
    public static Result<HTTPResponse<String>, HTTPErr> deleteJSON(CharSequence host) {
        HTTPRequestBuilder request = new HTTPRequestBuilder();
        request.setURL(host);
        request.putHeader("User-Agent", V_USERAGENT);
        request.putHeader("Accept", "application/json");
        request.putHeader("Accept-Encoding", "gzip", "deflate");
        request.setMethod(Method.DELETE);
        return asText(request.prepare());
    }

    /**
     * PostJSON performs a POST request with the given URL. It may be HTTP or HTTPS see {@link HTTPClientEngine}
     *
     * @param host     the URL to send the request
     * @param jsonData the JSON formatted data, in the UTF-8 encoding.
     * @return the response or an HTTP error
     */
    public static Result<HTTPResponse<String>, HTTPErr> postJSON(CharSequence host, String jsonData) {
        HTTPRequestBuilder request = new HTTPRequestBuilder();
        request.setURL(host);
        request.putHeader("User-Agent", V_USERAGENT);
        request.putHeader("Accept", "application/json");
        request.putHeader("Accept-Encoding", "gzip", "deflate");
        request.setBody(HTTPBody.createFromJSON(jsonData));
        request.setMethod(Method.POST);
        return asText(request.prepare());
    }

    /**
     * Simple request for sending a HTML form.
     *
     * @param url    the host
     * @param params the form data as field-to-value map
     * @return the response containing probably a JSON object from the server
     */
    public static Result<HTTPResponse<String>, HTTPErr> postForm(CharSequence url, Map<String, String> params) {

        HTTPRequestBuilder request = new HTTPRequestBuilder();
        request.setURL(url);
        request.putHeader("User-Agent", V_USERAGENT);
        request.putHeader("Accept", "application/json");
        request.putHeader("Accept-Encoding", "gzip", "deflate");

        HTTPBody.HTTPFormURLEncodeBuilder bd = HTTPBody.createFormURLEncoded();
        // The map's iteration order decides the parameter order in the body.
        for (Map.Entry<String, String> e : params.entrySet()) {
            bd.addParam(e.getKey(), e.getValue());
        }
        request.setBody(bd.finish());
        request.setMethod(Method.POST);
        return asText(request.prepare());
    }


}
