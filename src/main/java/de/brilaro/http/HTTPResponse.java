/*
 * Holds the result of one request. The package's request code fills the package-private code,
 * headers and exception fields, and the second constructor copies them into a response that also
 * carries the read content. The URL and content are fixed at construction, and header lookups
 * match names without regard to case.
 */
package de.brilaro.http;

import java.util.List;
import java.util.Map;

/**
 * The outcome of an {@link HTTPBuilder} request: status code, headers, the content (if read into the response)
 * and the exception a failed request ended with.
 */
@Deprecated
public class HTTPResponse<T> {

    private final String mUrl;
    /**
     * Stays -1 until a status is known, which makes isOK false.
     */
    int code = -1;
    Map<String, List<String>> headers;
    Exception exception;
    private final T mContent;

    HTTPResponse(String url) {
        mUrl = url;
        mContent = null;
    }

    /**
     * The response with the content read from its body.
     */
    HTTPResponse(HTTPResponse<?> response, T content) {
        mUrl = response.mUrl;
        code = response.code;
        // The headers map is shared with the source response, not copied.
        headers = response.headers;
        exception = response.exception;
        mContent = content;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getCode() {
        return code;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isOK() {
        return code >= 200 && code < 300;
    }

    public T getContent() {
        return mContent;
    }

    public Exception getException() {
        return exception;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * The first value of the header (name compared ignoring case), or null.
     */
    public String getFirstHeader(String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // Keys are compared without case and a null key is skipped. A matching name with no
            // values does not end the search.
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && e.getValue() != null && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * The first value of the header as a number, or null if missing or not a number.
     */
    public Long getFirstHeaderAsLong(String name) {
        String v = getFirstHeader(name);
        if (v == null) {
            return null;
        }
        try {
            // Surrounding spaces are ignored; for example, a value of " 1024 " gives 1024.
            return Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "HTTPResponse [url=" + mUrl + ", code=" + code + "]";
    }
}
