/*
 * Turns a response body stream into a value of type T, with the status and headers already at
 * hand.
 */
package de.brilaro.httpclient;

import java.io.IOException;
import java.io.InputStream;

import std.None;

/**
 * Reads the body of a response (status and headers are known at that point) into a result.
 */
public interface HttpResponseStreamConsumer<T> {

    T onConsume(HTTPResponse<None> response, InputStream body) throws IOException;
}
