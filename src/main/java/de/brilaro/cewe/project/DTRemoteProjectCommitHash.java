/*
 * Immutable string wrapper for one project index value; a change means a new instance.
 */
package de.brilaro.cewe.project;

import std.datasource.abstractions.dao.FieldString;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * Index value of a project: the commit hash of its copy in the cloud.
 */
public final class DTRemoteProjectCommitHash extends ImmutableDataTransfer<String> implements FieldString {

    public DTRemoteProjectCommitHash(String value) {
        super(value);
    }

    @Override
    public DTRemoteProjectCommitHash setValue(String value) {
        // Returns a new instance and leaves this one unchanged.
        return new DTRemoteProjectCommitHash(value);
    }
}
