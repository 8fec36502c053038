/*
 * An interface for objects that return a copy of themselves.
 */
package de.brilaro.core.lang;

/**
 * An object which can produce a copy of itself.
 */
public interface Copyable<T> {

    T copy();
}
