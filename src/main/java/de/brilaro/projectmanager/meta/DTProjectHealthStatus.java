/*
 * Immutable wrapper around a project health enum value; setValue returns a new instance and leaves
 * this one unchanged.
 */
package de.brilaro.projectmanager.meta;

import std.datasource.abstractions.dao.FieldEnum;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public class DTProjectHealthStatus extends ImmutableDataTransfer<DTProjectHealthStatus.ProjectHealthStatus> implements FieldEnum<DTProjectHealthStatus.ProjectHealthStatus> {

    public DTProjectHealthStatus(ProjectHealthStatus value) {
        super(value);
    }

    @Override
    public DTProjectHealthStatus setValue(ProjectHealthStatus value) {
        return new DTProjectHealthStatus(value);
    }

    /**
     * Workspaces serializes these constants through an enum serializer under the field name
     * projectHealthStatus.
     */
    public enum ProjectHealthStatus {
        OK,
        UNSUPPORTED_VERSION,

        LOCKED,

        DAMAGED
    }
}
