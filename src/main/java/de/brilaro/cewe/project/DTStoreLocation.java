/*
 * Immutable holder of a StoreLocation used as a project index field.
 */
package de.brilaro.cewe.project;

import de.brilaro.cewe.xtci.model.StoreLocation;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Index value of a project: the store chosen for its pickup.
 */
public final class DTStoreLocation extends ImmutableDataTransfer<StoreLocation> implements Field<StoreLocation> {

    public DTStoreLocation(StoreLocation value) {
        super(value);
    }

    @Override
    public DTStoreLocation setValue(StoreLocation value) {
        // Builds a replacement holder; this instance keeps its old value.
        return new DTStoreLocation(value);
    }
}
