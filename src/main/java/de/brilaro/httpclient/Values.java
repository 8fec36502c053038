/*
 * Shared header value constants; the private constructor keeps the class from being instantiated.
 */
package de.brilaro.httpclient;

public class Values {

    private Values(){}

    public static final String APPLICATION_JSON = "application/json";
    public static final String KEEP_ALIVE = "keep-alive";
    public static final String GZIP = "gzip";
    public static final String DEFLATE = "deflate";
}
