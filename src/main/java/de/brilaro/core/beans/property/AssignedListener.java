/*
 * Callback receiving the observed value plus the previous and the newly assigned value.
 */
package de.brilaro.core.beans.property;

/**
 * Told when a value is assigned to an {@link ObservableValue}.
 */
public interface AssignedListener<T> {

    void assigned(ObservableValue<? extends T> property, T oldValue, T newValue);
}
