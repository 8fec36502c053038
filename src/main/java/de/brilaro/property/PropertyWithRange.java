/*
 * Adds to a read view the fallback value and a Range describing the allowed values.
 */
package de.brilaro.property;

/**
 * A property with a default value and a range of allowed values.
 */
public interface PropertyWithRange<T> extends PropertyRead<T> {

    T getDefaultValue();

    Range getRange();
}
