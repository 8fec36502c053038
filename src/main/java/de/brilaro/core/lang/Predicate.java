/*
 * An interface that tests one input and answers true or false.
 */
package de.brilaro.core.lang;

/**
 * Decides whether an input matches.
 */
public interface Predicate<T> {

    boolean apply(T input);
}
