/*
 * Hands out one shared, stateless factory that returns None.NIL for any body; the private
 * constructor prevents instances.
 */
package de.brilaro.cewe.cmp2;

import std.None;

/**
 * Response factory for calls whose body carries no data: the body is ignored.
 */
public final class NoneReponseFactory {
    private static final CMPResponseFactory<None> INSTANCE = body -> None.NIL;

    private NoneReponseFactory() {
    }

    public static CMPResponseFactory<None> factory() {
        return INSTANCE;
    }
}
