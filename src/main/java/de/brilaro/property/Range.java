/*
 * Membership test for a property's allowed values; it takes any object.
 */
package de.brilaro.property;

/**
 * The allowed values of a property.
 */
public interface Range {

    boolean contains(Object value);
}
