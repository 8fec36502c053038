/*
 * Turns an endpoint JSON object into an ok Result holding a Session bound to the service and token
 * fixed at construction.
 */
package de.brilaro.acd;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.Result;

final class SessionFactoryFunction implements Function {
    private final ACDToken token;
    private final Service service;

    private SessionFactoryFunction(Service service, ACDToken token) {
        this.service = service;
        this.token = token;
    }

    private static Function createLambda(Service service, ACDToken token) {
        return new SessionFactoryFunction(service, token);
    }


    public static Function create(Service service, ACDToken token) {
        return new SessionFactoryFunction(service, token);
    }

    @Override
    public Object apply(Object endpoint) {
        // Any argument other than a JSONObject fails this cast with a ClassCastException.
        JSONObject jo = (JSONObject) endpoint;
        // Each call builds a fresh Endpoint and Session that share the same service and token.
        return Result.ok(new Session(service, token, new Endpoint(jo)));
    }
}
