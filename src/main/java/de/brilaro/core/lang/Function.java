/*
 * An interface that maps one input value to an output value.
 */
package de.brilaro.core.lang;

/**
 * A function from an input to an output.
 */
public interface Function<F, T> {

    T apply(F input);
}
