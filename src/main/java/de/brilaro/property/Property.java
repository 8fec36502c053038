package de.brilaro.property;

/**
 * A readable and writable property.
 */
public interface Property<T> extends PropertyWrite<T> {
}
