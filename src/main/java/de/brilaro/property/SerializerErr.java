/*
 * Typed error for serialization that carries a SerializerErrType and, optionally, a cause;
 * fromEnum is shorthand for the constructor without a cause.
 */
package de.brilaro.property;

import std.Err;

/**
 * Failure of reading or writing a properties object.
 */
public class SerializerErr extends Err<SerializerErr.SerializerErrType> {

    public enum SerializerErrType {
        Unkown,
        Format
    }

    public SerializerErr(SerializerErrType type) {
        super(type);
    }

    public SerializerErr(SerializerErrType type, Throwable cause) {
        super(type, cause);
    }

    public static SerializerErr fromEnum(SerializerErrType type) {
        return new SerializerErr(type);
    }
}
