/*
 * Maps an IOException into an ACDErr of type BrokenChannel, through one stateless instance that
 * create hands out.
 */
package de.brilaro.acd;

import java.io.IOException;

import std.Function;

final class IoErrorMapper implements Function {
    private final static IoErrorMapper instance = new IoErrorMapper();

    private IoErrorMapper() {
    }

    public static Function create() {
        return instance;
    }

    @Override
    public Object apply(Object o) {
        // Any argument other than an IOException fails this cast.
        return new ACDErr(ACDErrorType.BrokenChannel, (IOException) o);
    }
}
