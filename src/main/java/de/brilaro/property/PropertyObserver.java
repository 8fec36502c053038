/*
 * Callback after assignment, given the property with its previous and new values.
 */
package de.brilaro.property;

/**
 * Told after a value was assigned to a property.
 */
public interface PropertyObserver<T> {

    void onAssigned(PropertyWrite<? extends T> property, T oldValue, T newValue);
}
