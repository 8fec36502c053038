/*
 * Redeclares isEmpty so that one method serves both the List and the PropertyRead contract.
 */
package de.brilaro.property;

import java.util.List;

/**
 * A property holding a list, which is itself the list; changing the list notifies the property's observers.
 */
public interface PropertyList<T> extends Property<List<T>>, List<T> {

    @Override
    boolean isEmpty();
}
