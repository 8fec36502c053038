/*
 * Immutable string wrapper for one project index value; changing it creates a replacement.
 */
package de.brilaro.cewe.project;

import std.datasource.abstractions.dao.FieldString;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Index value of a project: the id of its copy in the cloud.
 */
public final class DTRemoteProjectId extends ImmutableDataTransfer<String> implements FieldString {

    public DTRemoteProjectId(String value) {
        super(value);
    }

    @Override
    public DTRemoteProjectId setValue(String value) {
        // Returns a new instance rather than mutating this one.
        return new DTRemoteProjectId(value);
    }
}
