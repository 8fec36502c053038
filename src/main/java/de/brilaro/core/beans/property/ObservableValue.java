/*
 * Read access to a value plus registration of AssignedListener callbacks for its assignments.
 */
package de.brilaro.core.beans.property;

/**
 * A value whose assignments can be listened to.
 */
public interface ObservableValue<T> {

    T getValue();

    void addListener(AssignedListener<? super T> listener);

    void removeListener(AssignedListener<? super T> listener);
}
