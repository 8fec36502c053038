/*
 * Importer for the current state of a project. Its constructor parses a CWX1Info from the source
 * once, and that info answers type, title, articles, version and last-modified. insert copies the
 * source's extra tree and then its data tree onto the destination root, stopping at the first
 * failure.
 */
package de.brilaro.cewe.project.mps2014;

import de.brilaro.cewe.project.CWWorkspace;
import de.brilaro.cewe.project.DTArticles;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * Imports from the common 2014 versions default folder structure, but always with the latest state.
 */
class CWX1ImporterLatest extends AbsCWX1Importer {
    private final CWX1Info mInfo;

    CWX1ImporterLatest(AbsCWX1Project project) throws CWWorkspace.MigrationException {
        super(project);
        // Parsing runs inside withSource, so a missing local file or an unreadable source makes
        // construction fail with a MigrationException.
        mInfo = withSource(CWX1Info::parse);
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
    public void insert(DataSourceTransaction tx) throws CWWorkspace.MigrationException {
        withSource(src -> {
            Path blobs = Path.create("data");
            // Each copy returns a Result; an error aborts insert with a MigrationException that
            // carries the DSErr as its cause, so data is never copied if the extra copy fails.
            Result<Long, DSErr> re = MPS_2014.copyRecursiveWithoutBackups(src,Path.create("extra"), tx,Path.getRoot());
            if(re.hasErr()){
                throw new CWWorkspace.MigrationException("failed to copy extra",re.getErr().asException());
            }
            Result<Long, DSErr> r2 = MPS_2014.copyRecursiveWithoutBackups(src,blobs, tx,Path.getRoot());
            if(r2.hasErr()){
                throw new CWWorkspace.MigrationException("failed to copy data",r2.getErr().asException());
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
