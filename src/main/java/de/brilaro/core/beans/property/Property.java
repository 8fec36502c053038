/*
 * Adds assignment to ObservableValue; each assignment is what listeners are told about.
 */
package de.brilaro.core.beans.property;

/**
 * An observable value which can be set.
 */
public interface Property<T> extends ObservableValue<T> {

    void setValue(T value);
}
