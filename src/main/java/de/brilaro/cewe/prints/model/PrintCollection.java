/*
 * Holds the ordered prints and the last-used defaults. The UniquePrintId postcondition on the list
 * fails when an id is repeated or null.
 */
package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.prints.model.constraint.UniquePrintId;
import de.brilaro.property.Postcondition;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;

import javax.annotation.Nonnull;

/**
 * Aggregates multiple prints
 */
public interface PrintCollection {


    @Nonnull
    Property<LastUsedSettings> lastUsedSettings();

    @Postcondition(UniquePrintId.class)
    PropertyList<Print> prints();
}
