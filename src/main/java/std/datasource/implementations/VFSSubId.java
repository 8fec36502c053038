/*
 * Presents a subtree of another DataSource under its own id, with ids in data and in calls given
 * relative to a root id. The constructor checks the delegate's guaranteed capabilities and then
 * configures a PipedDataSourceBuilder. Id and parent id values in query filters are merged with
 * the root before they reach the delegate, and ids in results are made relative to the root. Four
 * id-based abstractions are wrapped so that their path arguments are merged the same way. execute
 * forwards to the resulting piped source.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.cts.Capabilities;

/**
 * A wrapper for a DataSource that rewrites all Ids to their relative path
 * starting from the root. This provides a convenient means to create a VFS.
 */
@Deprecated
public class VFSSubId implements DataSource {

    /**
     * Id.merge receives the delegate's id, while relativeTo receives this source's id.
     */
    private final String mDelegateId;
    private final String mId;
    private final Id mRoot;
    private final DataSource mSubPathDelegate;

    public VFSSubId(String id,
                    DataSource delegate,
                    Id root) {
        // Throws IllegalArgumentException unless the DTId and DTParentPath projections and the
        // DSPathId abstraction are all guaranteed.
        Capabilities caps = DS.getCapabilities(delegate).get();
        if (!caps.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTId.class)
                || !caps.hasDataSourceAbstraction(Capabilities.AvailabilityCategory.Guaranteed, DSPathId.class)
                || !caps.hasProjection(Capabilities.AvailabilityCategory.Guaranteed, DTParentPath.class)) {
            throw new IllegalArgumentException("the given datasource does not support path or parentPath: " + delegate);
        }

        mDelegateId = delegate.getId();
        mId = id;
        mRoot = root;
        // No id is set on the piper, so the piped source itself keeps the delegate's id; only
        // getId here reports the given id.
        PipedDataSourceBuilder piper = PipedDataSourceBuilder.createPipe(delegate);

        //from view -> delegate
        piper.pipeInField(DTId.class, id1 -> Id.merge(mDelegateId, mRoot, id1));
        //from root -> id
        piper.pipeOutField(DTId.class, id1 -> id1.relativeTo(mId, mRoot));

        //from view -> delegate
        piper.pipeInField(DTParentId.class, id1 -> Id.merge(mDelegateId, mRoot, id1));
        //from root -> id
        piper.pipeOutField(DTParentId.class, id1 -> id1.relativeTo(mId, mRoot));

        //from view -> delegate
        piper.pipeAbstraction(DSIdMkDir.class, relOrig -> new DSIdMkDir() {
            @Override
            public Result<None, DSErr> createDirectory(Id path) {
                // relOrig is the delegate's own abstraction; the view-relative path is merged with
                // the root before it is called.
                return relOrig.createDirectory(Id.merge(mDelegateId, mRoot, path));
            }

        });

        //from view -> delegate
        piper.pipeAbstraction(DSIdRead.class, relOrig -> new DSIdRead() {
            @Override
            public <Res> Result<Res, DSErr> read(Id path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> action) {
                return relOrig.read(Id.merge(mDelegateId, mRoot, path), action);
            }
        });

        //from view -> delegate
        piper.pipeAbstraction(DSIdWrite.class, relOrig -> new DSIdWrite() {
            @Override
            public <Res> Result<Res, DSErr> write(Id path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> action) {
                return relOrig.write(Id.merge(mDelegateId, mRoot, path), action);
            }
        });

        //from view -> delegate
        piper.pipeAbstraction(DSIdMirroredLocalFileSystem.class, relOrig -> new DSIdMirroredLocalFileSystem() {
            @Override
            public Result<File, DSErr> getLocalFile(Id path) {
                return relOrig.getLocalFile(Id.merge(mDelegateId, mRoot, path));
            }
        });

        // Abstraction pipes match by exact class, so only the four wrapped above are rewritten.
        // Any other abstraction passes through with the delegate's ids, except DSQuery, whose
        // filters go through the id pipes.
        mSubPathDelegate = piper.create();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> action) {
        // Transactions come from the piped source, so the caller's action gets the piping DSQuery
        // and the four wrapped abstractions.
        return mSubPathDelegate.execute(isolationLevel, action);
    }

}
