/*
 * Read-only view of a named value: its current value, its name, its owning object and presence
 * checks.
 */
package de.brilaro.property;

/**
 * A named value of a properties object.
 */
public interface PropertyRead<T> {

    T get();

    String getName();

    /**
     * The object the property belongs to.
     */
    Object getParent();

    boolean isPresent();

    boolean isEmpty();
}
