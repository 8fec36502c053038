/*
 * Supplies a property's default object through createObject.
 */
package de.brilaro.property;

/**
 * Creates the default object of a property.
 */
public interface Factory {

    Object createObject();
}
