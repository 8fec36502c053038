/*
 * Lists the HTTP request methods a request can be sent with.
 */
package de.brilaro.httpclient;

/**
 * HTTP request methods.
 */
public enum Method {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    OPTIONS,
    PATCH
}
