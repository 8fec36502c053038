/*
 * Read-only accessors of one field's name, kind and untyped value.
 */
package de.brilaro.jkvc;

/**
 * A named, typed value of an {@link Entry}.
 */
public interface Field {

    String getName();

    Type getType();

    Object getGenericValue();
}
