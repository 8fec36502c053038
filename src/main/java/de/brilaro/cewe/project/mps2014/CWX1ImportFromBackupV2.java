/*
 * Restores a project from a zip backup found under current/extra/backups in the project directory.
 * Type, title, articles, version and last-modified come from the CWX1Info parsed out of that zip
 * during construction. insert writes the latest state through CWX1ImporterLatest and then copies
 * the extra and data trees of the backup zip onto the destination root.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;

import java.io.File;
import java.io.IOException;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DSZipFileRead;

/**
 * Restores a project from a zip backup in the extra/backups folder.
 */
class CWX1ImportFromBackupV2 extends AbsCWX1Importer {
    private final CWX1ImporterLatest mLatest;
    private final File mLocalBackupZip;
    private final CWX1Info mInfo;

    CWX1ImportFromBackupV2(AbsCWX1Project project, String id) throws CWWorkspace.MigrationException {
        super(project);
        mLatest = new CWX1ImporterLatest(project);
        // Takes the project's local file without checking that it is present, and resolves the
        // backup inside its current folder.
        mLocalBackupZip = new File(project.getLocalFile().get(), "current/extra/backups/" + id);
        try {
            // The zip stays open only while the info is parsed and is destroyed in finally. An
            // IOException is reported as a corrupted backup.
            DSZipFileRead zip = new DSZipFileRead(id,mLocalBackupZip);
            try{
                mInfo = CWX1Info.parse(zip);
            }finally {
                zip.destroy();
            }
        } catch (IOException e) {
            throw new CWWorkspace.MigrationException("local backup zip is corrupted " + mLocalBackupZip);
        }
    }

    @Override
    public CWWorkspace.PhotoworldProjectType getProjectModelKind() {
        return mInfo.getType();
    }

    @Override
    public String getDisplayName() {
        return mInfo.getTitle();
    }

    @Override
    public DTArticles.CWArticles getArticles() {
        return mInfo.getArticles();
    }

    @Override
    public void insert(DataSourceTransaction tx) throws Exception, CWWorkspace.MigrationException {
        mLatest.insert(tx);
        // then overwrite with the contents of the backup zip
        withSource(t -> {
            mLatest.insert(tx);
            try {
                // The backup zip is opened as its own data source: its transaction tx2 is the copy
                // source, and tx remains the destination.
                DSZipFileRead zip = new DSZipFileRead(mLocalBackupZip.getName(), mLocalBackupZip);
                try {
                    // Any exception inside the callback, including the MigrationExceptions for
                    // failed copies, is wrapped in a DSErr and turned back into one
                    // MigrationException below.
                    Result<None, DSErr> r = zip.execute(DataSource.IsolationLevel.Default,tx2 -> {
                        try {
                            Path blobs = Path.create("data");
                            // Copies extra and then data, each onto the destination root; the
                            // first failure stops the callback, so data is not copied if extra
                            // fails.
                            Result<Long, DSErr> re = MPS_2014.copyRecursiveWithoutBackups(tx2,Path.create("extra"), tx,Path.getRoot());
                            if(re.hasErr()){
                                throw new CWWorkspace.MigrationException("failed to copy extra",re.getErr().asException());
                            }
                            Result<Long, DSErr> r2 = MPS_2014.copyRecursiveWithoutBackups(tx2,blobs, tx,Path.getRoot());
                            if(r2.hasErr()){
                                throw new CWWorkspace.MigrationException("failed to copy data",r2.getErr().asException());
                            }
                            return Result.none();
                        }catch (Exception e){
                            return Result.err(DSErr.auto(e));
                        }
                    });
                    if (r.hasErr()) {
                        throw new CWWorkspace.MigrationException("failed to replay backup from zip", r.getErr().asException());
                    }
                } finally {
                    // The zip is destroyed whether the copy succeeded or not; an IOException from
                    // opening the zip is rethrown as a MigrationException.
                    zip.destroy();
                }
            } catch (IOException e) {
                throw new CWWorkspace.MigrationException(e);
            }
            return None.NIL;
        });
    }

    @Override
    public long getVersion() {
        return mInfo.getVersion();
    }

    @Override
    public long getLastModified() {
        return mInfo.getLastModified();
    }

}
