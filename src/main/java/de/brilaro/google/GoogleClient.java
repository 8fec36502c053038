/*
 * Performs blocking JSON-over-HTTP calls and turns the replies into typed objects with one shared
 * Gson instance. The get overload and the object-body post overload both lead into the String-body
 * post. That method builds the request, runs it and collects the status and body through the
 * response callback. Transport failures become TransportException or InterruptedException.
 * Otherwise the reply goes through tryParseObject, which maps bad status codes and unreadable
 * bodies to StatusException.
 */
package de.brilaro.google;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.Pair;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.google.exceptions.StatusException;
import de.brilaro.google.exceptions.TransportException;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import std.Result;

public class GoogleClient {

    protected static Gson sGson;

    /**
     * Synchronized so that callers arriving at the same time cannot each create an instance; every
     * later call returns the same one.
     */
    public synchronized static Gson gson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    /**
     * Code 0, the starting value of the reply holder in post, passes just like 200. A null body or
     * any other code, such as 404, throws StatusException with the raw body. A body that Gson
     * cannot map, or maps to null, throws StatusException whose message names the target class.
     */
    public static <T> T tryParseObject(String data, int code, Class<T> cls) throws StatusException {
        if (data == null || (code != 0 && code != 200)) {
            throw new StatusException(code, data, null);
        }

        try {
            T obj = gson().fromJson(data, cls);
            // Treating a null result as a syntax error sends it through the catch below, so this
            // method never returns null.
            if (obj == null) {
                throw new JsonSyntaxException("parsed (null)-object");
            }

            return obj;
        } catch (JsonSyntaxException e) {
            throw new StatusException(code, String.format("failed to parse into %s: %s", cls.getName(), data), null);
        }
    }

    public static <T> T get(String absUrl, Class<T> cls, Header... headers) throws InterruptedException, GoogleException {
        // A null literal selects the String-body overload, which then sends a GET.
        return post(absUrl, cls, null, headers);
    }

    public static <T> T post(String absUrl, Class<T> cls, Object bodyObj, Header... headers) throws InterruptedException, GoogleException {
        // The object is serialized to JSON here and becomes the body of a POST.
        return post(absUrl, cls, gson().toJson(bodyObj), headers);
    }

    /**
     * Sends a request to the Google API synchronously (POST if a body is given, otherwise GET) and returns the
     * response parsed into cls. This method blocks until the request has finished or failed.
     *
     * @param absUrl full qualified url
     * @param cls    the reflective class
     * @param body   the request body
     */
    public static <T> T post(String absUrl, Class<T> cls, String body, Header... headers) throws InterruptedException, GoogleException {
        HTTPRequestBuilder b = new HTTPRequestBuilder();
        b.setURL(absUrl);

        if (headers != null) {
            for (Header header : headers) {
                b.putHeader(header.key, header.value);
            }
        }

        if (body != null) {
            b.setMethod("POST");
        } else {
            b.setMethod("GET");
        }
        b.setReadWriteTimeout(30, TimeUnit.SECONDS);
        b.setConnectionTimeout(30, TimeUnit.SECONDS);
        b.setForceTimeout(true);

        // Lambdas can only capture effectively final locals, so the callback writes the error and
        // the reply into mutable holders.
        AtomicReference<Throwable> err = new AtomicReference<>();
        Pair<Integer, String> reply = new Pair<>(0, "");
        try {
            if (body != null) {
                b.setBody(HTTPBody.createFromJSON(body));
            }

            b.prepare()
                    .execute(
                            (status, inputStream) -> {
                                // Read errors are stored in err instead of being thrown, so they
                                // are reported below in the same way as failures of execute
                                // itself.
                                try {
                                    reply.setFirst(status.getCode());

                                    String data = new String(UtilIO.read(inputStream));

                                    reply.setSecond(data);

                                    return Result.none();
                                } catch (Throwable t) {
                                    err.set(t);
                                    return Result.none();
                                }
                            }
                    ).assertOk();


        } catch (Throwable t) {
            err.set(t);
        }

        Interrupt.check();

        // An error whose trace contains an interrupt becomes InterruptedException, and any other
        // error is wrapped in TransportException. The status is parsed only when no error was
        // recorded.
        if (err.get() != null) {
            Throwable t = err.get();
            if (Interrupt.traceContainsInterrupt(t)) {
                throw new InterruptedException();
            }

            throw new TransportException(t);
        }

        return tryParseObject(reply.getSecond(), reply.getFirst(), cls);
    }

    public static class Header {
        public String key, value;

        public Header(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Keys come out sorted, and when a key repeats, the later header's value wins.
         */
        public static Map<String, String> asMap(Header[] headers) {
            Map<String, String> map = new TreeMap<>();
            if (headers == null) {
                return map;
            }

            for (Header h : headers) {
                map.put(h.key, h.value);
            }

            return map;
        }
    }

}
