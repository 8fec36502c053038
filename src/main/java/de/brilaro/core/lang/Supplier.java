/*
 * An interface for objects that hand out a value with no input.
 */
package de.brilaro.core.lang;

/**
 * Supplies a value.
 */
public interface Supplier<T> {

    T get();
}
