package de.brilaro.httpclient;

import std.Result;

/**
 * Common API for impl.HttpClientEngine SPI.
 */
public interface HTTPClientEngine {
    /**
     * Stream the data.
     *
     * @return of the consumer function or a HTTPErr on error.
     */
    <T> Result<HTTPResponse<T>, HTTPErr> execute(HTTPRequest req, HttpResponseStreamConsumer<T> streamProducer);
}
