/*
 * Serves the imported contents as a data source transaction. Queries run against an in-memory
 * listing that is rebuilt on every call from the owner's root entry and its current content list,
 * so each query sees a snapshot. Reads are routed by the id's data source id to either the file
 * system or the media store source, each run in its own transaction without isolation. The
 * mirrored local file system abstraction always comes from the file system source, and any other
 * abstraction type yields an invalid-abstraction error.
 */
package de.brilaro.android.core.app2.intent.ds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import de.brilaro.ds.mediastore.DataSourceMediaStore;

import std.ExceptionalFunction;
import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.implementations.VFSUnix;

/**
 * The transaction of {@link DataSourceIntentContent}: queries list the imported contents as the children of the
 * root; reading and local files go to the data source the content came from (the file system or the media store).
 */
class DataSourceIntentContentTransaction implements DataSourceTransaction {
    private final DataSourceIntentContent mOwner;
    private final VFSUnix mDsUnix;
    private final DataSourceMediaStore mDsMediaStore;

    DataSourceIntentContentTransaction(DataSourceIntentContent owner, VFSUnix dsUnix, DataSourceMediaStore dsMediaStore) {
        mOwner = owner;
        mDsUnix = dsUnix;
        mDsMediaStore = dsMediaStore;
    }

    /**
     * @return the data source holding the id's content, or null
     */
    private DataSource sourceOf(Id id) {
        if (id == null) {
            return null;
        }
        // Ids are matched by equality of data source ids. An id from any other source, or a null
        // id, gives null, which read turns into a not-found error.
        String dsId = id.getDataSourceId();
        if (mDsUnix != null && mDsUnix.getId().equals(dsId)) {
            return mDsUnix;
        }
        if (mDsMediaStore != null && mDsMediaStore.getId().equals(dsId)) {
            return mDsMediaStore;
        }
        return null;
    }

    /**
     * The root entry goes first, then the contents are copied while holding the owner's monitor,
     * so the list cannot change mid-copy as long as code that changes it also locks the owner. The
     * result is a new data source under the owner's id.
     */
    private DataSource contentListing() {
        List<DTO> all = new ArrayList<>();
        all.add(mOwner.getRootDTO());
        synchronized (mOwner) {
            all.addAll(mOwner.getContent());
        }
        return DS.asDataSource(mOwner.getId(), all);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> type) {
        if (type == DSQuery.class) {
            return Result.ok((T) new DSQuery() {
                @Override
                public Result<Capabilities, DSErr> getCapabilities() {
                    return DS.getCapabilities(contentListing());
                }

                @Override
                public <R> Result<R, DSErr> withEntries(Query query, Function<Result<R, DSErr>, Iterator<DTO>> f) {
                    // Delegates to the snapshot's own query abstraction, so filtering and
                    // iteration are done by the generic in-memory data source rather than here.
                    return contentListing().execute(DataSource.IsolationLevel.None,
                            tx -> tx.getAbstraction(DSQuery.class).ifOk(q -> q.withEntries(query, f)));
                }
            });
        }
        if (type == DSIdRead.class) {
            return Result.ok((T) new DSIdRead() {
                @Override
                public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
                    DataSource src = sourceOf(id);
                    if (src == null) {
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not an imported content: " + id));
                    }
                    return src.execute(DataSource.IsolationLevel.None,
                            tx -> tx.getAbstraction(DSIdRead.class).ifOk(r -> r.read(id, consumer)));
                }
            });
        }
        if (type == DSIdMirroredLocalFileSystem.class) {
            // the file system holds the copies of the imported contents
            if (mDsUnix != null) {
                // Without a file system source this falls through to the invalid-abstraction error
                // below.
                return mDsUnix.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(type));
            }
        }
        return Result.err(DSErr.invalidAbstraction(type));
    }
}
