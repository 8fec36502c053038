/*
 * Restores a project from a backup file kept under data/backups in the source. Type, title,
 * articles and version all come from a CWX1ImporterLatest over the same project. insert first
 * copies that latest state and then overwrites the project file with the backup blob. Only the
 * last-modified time is taken from the backup id itself.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;

import java.util.regex.Pattern;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Imports from the common 2014 versions default folder structure, but we will restore a backup from the data/backups folder, according to the model of latest.
 */
class CWX1ImportFromBackupV1 extends AbsCWX1Importer {
    private final CWX1ImporterLatest mLatest;
    private final Path mProjectBackup;
    private final Path mDst;
    private final long mLastMod;

    /**
     * Construction reads the source twice: once in the CWX1ImporterLatest constructor and once
     * here to resolve which project file the backup will replace.
     */
    CWX1ImportFromBackupV1(AbsCWX1Project project, String id) throws CWWorkspace.MigrationException {
        super(project);
        mLatest = new CWX1ImporterLatest(project);
        mProjectBackup = Path.create("data", "backups", id);

        mDst = withSource(this::getProjectFilePath);
        // The id must have the form number_rest. For example, "123_x" gives mLastMod 123; an id
        // without an underscore throws MigrationException, and a non-numeric first part throws
        // NumberFormatException.
        String[] parts = mProjectBackup.getName().split(Pattern.quote("_"));
        if (parts.length < 2) {
            throw new CWWorkspace.MigrationException("unsupported id " + mProjectBackup);
        }
        mLastMod = Long.parseLong(parts[0]);
    }

    @Override
    public CWWorkspace.PhotoworldProjectType getProjectModelKind() {
        return mLatest.getProjectModelKind();
    }

    @Override
    public String getDisplayName() {
        return mLatest.getDisplayName();
    }

    @Override
    public DTArticles.CWArticles getArticles() {
        return mLatest.getArticles();
    }

    @Override
    public void insert(DataSourceTransaction tx) throws Exception, CWWorkspace.MigrationException {
        mLatest.insert(tx);
        // then overwrite the project file with the backup
        withSource(t -> {
            // Copies from the source transaction t into the destination transaction tx, targeting
            // the project file path chosen in the constructor, after mLatest.insert has written
            // the latest state.
            Result<?, DSErr> r = DS.copyBlob(t, mProjectBackup, tx, mDst);
            if(r.hasErr()){
                throw new CWWorkspace.MigrationException("failed to restore "+mProjectBackup+" from backup",r.getErr().asException());
            }
            return None.NIL;
        });
    }

    @Override
    public long getVersion() {
        return mLatest.getVersion();
    }

    @Override
    public long getLastModified() {
        // taken from the backup's id, not from latest
        return mLastMod;
    }
}
