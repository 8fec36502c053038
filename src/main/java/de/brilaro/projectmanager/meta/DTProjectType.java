package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.FieldString;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * A "ready" to use value object which wraps the typed value. Remember that this is immutable by design and all
 * setValue method instances create a new value instance.
 */
public final class DTProjectType extends ImmutableDataTransfer<String> implements FieldString {

    /**
     * Wraps the given project type string unchanged.
     */
    public DTProjectType(String value) {
        super(value);
    }

    @Override
    public DTProjectType setValue(String value) {
        // Never mutates this instance; callers must use the returned object.
        return new DTProjectType(value);
    }
}
