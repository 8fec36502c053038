package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.FieldEnum;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

/**
 * A "ready" to use value object which wraps the typed value. Remember that this is immutable by design and all
 * setValue method instances create a new value instance.
 */
public final class DTProjectStatus extends ImmutableDataTransfer<DTProjectStatus.ProjectStatus> implements FieldEnum<DTProjectStatus.ProjectStatus> {

    /**
     * Wraps the given status constant; the value is fixed for the lifetime of this object.
     */
    public DTProjectStatus(ProjectStatus value) {
        super(value);
    }

    @Override
    public DTProjectStatus setValue(ProjectStatus value) {
        // Never mutates this instance; callers must use the returned object.
        return new DTProjectStatus(value);
    }

    public enum ProjectStatus {
        Normal,
        Hidden,
        Recycled
    }
}
