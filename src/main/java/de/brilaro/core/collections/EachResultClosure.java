/*
 * Mapping callback that turns one element into one result value.
 */
package de.brilaro.core.collections;

/**
 * Called for each element of a collection, returning a result per element.
 */
public interface EachResultClosure<T, R> {

    R onEach(T element);
}
