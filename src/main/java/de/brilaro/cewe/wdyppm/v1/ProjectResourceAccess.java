/*
 * Exposes a project's resources as holders whose optional Id can be read and replaced.
 */
package de.brilaro.cewe.wdyppm.v1;

import java.util.List;

import javax.annotation.Nullable;

import std.datasource.abstractions.dao.Id;

public interface ProjectResourceAccess {
    interface ResourceHolder {
        @Nullable
        Id getId();

        void setId(@Nullable Id id);
    }

    List<ResourceHolder> getResources();
}
