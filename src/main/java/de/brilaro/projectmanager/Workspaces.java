/*
 * Opens project workspaces and makes sure the project metadata value types can be converted to and
 * from JSON. Loading the class runs its static initializers in source order, building one
 * serializer per metadata type and registering three of them with the shared DTOFactory. The
 * project type, status and health status serializers are registered; the version, display name,
 * last-modified and created-at serializers are only held in fields here. fromDirectory is the
 * single entry point and reports I/O failures as a Result error instead of throwing.
 */
package de.brilaro.projectmanager;

import de.brilaro.projectmanager.meta.DTProjectHealthStatus;
import de.brilaro.projectmanager.meta.DTProjectStatus;
import de.brilaro.projectmanager.meta.DTProjectType;

import java.io.File;
import java.io.IOException;

import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.DTCreatedAt;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTVersion;

public class Workspaces {

    /**
     * Each serializer is built from the wrapper class, a JSON field name and a lambda that wraps a
     * decoded raw value into that class.
     */
    static final DTOFactory.DTOJSONSerializer<DTVersion> S_DTVERSION = new DTOFactory.DTOJSLong<>(
            DTVersion.class,
            "version",
            value -> new DTVersion(value)
    );

    static final DTOFactory.DTOJSONSerializer<DTProjectType> S_DTPROJECT_TYPE = new DTOFactory.DTOJSString<>(
            DTProjectType.class,
            "projectType",
            value -> new DTProjectType(value)
    );

    static {
        // register some generic types
        DTOFactory.getFactory().registerSerializer(S_DTPROJECT_TYPE);
    }

    static final DTOFactory.DTOJSONSerializer<DTProjectStatus> S_DTPROJECT_STATUS = new DTOFactory.DTOJSEnum<>(
            DTProjectStatus.class,
            "projectStatus",
            value -> new DTProjectStatus(value)
    );

    static {
        // Java runs static initializers in textual order, so this block must stay after the
        // S_DTPROJECT_STATUS field; moved above it, it would register null.
        DTOFactory.getFactory().registerSerializer(S_DTPROJECT_STATUS);
    }

    static final DTOFactory.DTOJSONSerializer<DTDisplayName> S_DTDISPLAYNAME = new DTOFactory.DTOJSString<>(
            DTDisplayName.class,
            "name",
            value -> new DTDisplayName(value)
    );

    static final DTOFactory.DTOJSONSerializer<DTLastMod> S_DTLASTMOD = new DTOFactory.DTOJSLong<>(
            DTLastMod.class,
            "lastMod",
            value -> new DTLastMod(value)
    );

    static final DTOFactory.DTOJSONSerializer<DTCreatedAt> S_DTCREATEDAT = new DTOFactory.DTOJSLong<>(
            DTCreatedAt.class,
            "createdAt",
            value -> new DTCreatedAt(value)
    );


    static final DTOFactory.DTOJSONSerializer<DTProjectHealthStatus> S_DTPROJECT_HEALTH_STATUS = new DTOFactory.DTOJSEnum<>(
            DTProjectHealthStatus.class,
            "projectHealthStatus",
            value -> new DTProjectHealthStatus(value)
    );

    static {
        DTOFactory.getFactory().registerSerializer(S_DTPROJECT_HEALTH_STATUS);
    }

    /**
     * Throws on any construction, even through reflection, so the class holds only static members.
     */
    private Workspaces(){throw new Panic();}

    /**
     * Opens the workspace at the given directory.
     * @param dir the directory of the workspace
     * @return the workspace on success or the error
     */
    public static Result<Workspace, DSErr> fromDirectory(File dir) {
        try {
            // The ImplWizWorkspace constructor may fail with IOException while opening the
            // directory; that failure is converted by DSErr.auto and returned as the error side.
            return Result.ok(new ImplWizWorkspace(dir));
        }catch(IOException e){
            return Result.err(DSErr.auto(e));
        }
    }
}
