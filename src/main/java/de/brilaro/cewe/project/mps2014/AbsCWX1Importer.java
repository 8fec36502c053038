/*
 * Base for importers that read a project stored either as a directory, whose current subfolder
 * holds the contents, or as a zip file. withSource opens the matching data source, runs the
 * caller's function inside one transaction and returns its result. Any data source error, and any
 * MigrationException from the function, comes back out as a MigrationException. Subclasses call
 * withSource both in their constructors and in insert; getProjectFilePath is one such function.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;

import java.io.File;
import java.io.IOException;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

abstract class AbsCWX1Importer implements CWWorkspace.CWDetachedProjectRevision {
    private final AbsCWX1Project mProject;

    AbsCWX1Importer(AbsCWX1Project project) {
        mProject = project;
    }

    /**
     * Prefers project.ppm, falls back to prints.xml, and fails if neither exists. Both existence
     * checks run before either result is looked at.
     */
    Path getProjectFilePath(DataSourceTransaction tx) throws CWWorkspace.MigrationException {
        Path projectFile = Path.create("project.ppm");
        Path legacyPrintsx = Path.create("prints.xml");

        Result<Boolean, DSErr> newExists = DS.exists(tx, projectFile);
        Result<Boolean, DSErr> oldExists = DS.exists(tx, legacyPrintsx);
        // An error from DS.exists is treated like a missing file instead of being reported, so if
        // both checks fail the result is the "neither" exception.
        if (newExists.isOk() && newExists.get()) {
            return projectFile;
        } else if (oldExists.isOk() && oldExists.get()) {
            return legacyPrintsx;
        } else {
            throw new CWWorkspace.MigrationException("neither a project.ppm nor a prints.xml is available");
        }
    }

    <E> E withSource(ExceptionalFunction<E, DataSourceTransaction, CWWorkspace.MigrationException> fn) throws CWWorkspace.MigrationException {
        // Only projects with a local file are supported; the file's kind, directory or otherwise,
        // decides how the source is opened.
        Optional<File> file = getProject().getLocalFile();
        if (!file.isPresent()) {
            throw new CWWorkspace.MigrationException("there is no local source file present. This is not supported");
        }

        if (file.get().isDirectory()) {
            // we have to open the current contents folder
            Result<DataSource, DSErr> srcDataSource = VFS.subDataSource(file.get().getName(), new File(file.get(), "current"));
            if (srcDataSource.hasErr()) {
                throw new CWWorkspace.MigrationException("not able to get sub datasource", srcDataSource.getErr().asException());
            }
            // A MigrationException from fn cannot leave the lambda, so it is wrapped in a DSErr
            // here and turned back into a MigrationException below, with the original error
            // reachable as the cause.
            Result<E, DSErr> project = srcDataSource.get().execute(DataSource.IsolationLevel.Default, tx -> {
                try {
                    return Result.ok(fn.apply(tx));
                } catch (CWWorkspace.MigrationException e) {
                    return Result.err(DSErr.auto(e));
                }
            });

            if (project.hasErr()) {
                throw new CWWorkspace.MigrationException("failed to apply source job", project.getErr().asException());
            }

            return project.get();
        } else {
            // the file is already a zip file
            try {
                // The zip source is destroyed in finally whether fn succeeds or fails. Any
                // IOException from this block becomes a MigrationException that names the file.
                DSZipFileRead srcDataSource = new DSZipFileRead(file.get().getName(), file.get());
                try {
                    Result<E, DSErr> project = srcDataSource.execute(DataSource.IsolationLevel.Default, tx -> {
                        try {
                            return Result.ok(fn.apply(tx));
                        } catch (CWWorkspace.MigrationException e) {
                            return Result.err(DSErr.auto(e));
                        }
                    });
                    if (project.hasErr()) {
                        throw new CWWorkspace.MigrationException("failed to apply source job", project.getErr().asException());
                    }
                    return project.get();

                } finally {
                    srcDataSource.destroy();
                }
            } catch (IOException e) {
                throw new CWWorkspace.MigrationException("not able to open zip: " + file.get(), e);
            }

        }
    }

    public AbsCWX1Project getProject() {
        return mProject;
    }
}
