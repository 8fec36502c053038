/*
 * Adapts one transaction on a Wiz repository to the generic data source transaction interface.
 * Reads, writes, deletes, directory creation and moves, by path or by id, all funnel into the
 * private *Internal methods, which act on a UnionStage built from the given Stage and an optional
 * read-ahead commit. Queries walk that union stage's current MergeTree and turn its nodes into
 * DTOs, so edits and lookups share one view. Message, tag and time settings are only stored in
 * fields and read back through package-private getters. reverseCommit moves the head at once and
 * queues the snapshot; notifyReversedCommits later reports the queue to the parent's commit hooks
 * and empties it.
 */
package com.brilaro.wiz.connector.datasource;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.exception.NotUniqueException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.relational.WizDBTransaction;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryType;

import io.Base16;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTSnapshot;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.dao.Snapshot;
import std.datasource.abstractions.ds.DSIdCreate;
import std.datasource.abstractions.ds.DSIdDelete;
import std.datasource.abstractions.ds.DSIdMkDir;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdSubSet;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSPathWriteFSync;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSTransactionCommitHook;
import std.datasource.abstractions.ds.DSTransactionCreateTag;
import std.datasource.abstractions.ds.DSTransactionReverseCommit;
import std.datasource.abstractions.ds.DSTransactionSupportsRollback;
import std.datasource.abstractions.ds.DSTransactionTime;
import std.datasource.abstractions.ds.DSTransactionUpdateMessage;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;
import std.datasource.cts.queries.QueryTransactionTags;
import std.datasource.implementations.VFSSubId;
import std.datasource.implementations.VFSSubPath;

/**
 * Every adapter object is created once per transaction, except the subset and time adapters, which
 * getAbstraction builds anew on each request; all of them share the union stage and the stored
 * message, tag and time fields.
 */
public class WIZTransaction implements DataSourceTransaction {

    /**
     * The owning data source; it supplies the repository, the head name, the id used for every Id
     * and DTO, and the commit hook registry.
     */
    private final WIZDataSource parent;
    private static final boolean MERGE_ON_HEAD = false;
    /**
     * The raw stage; besides feeding the union stage, it is asked directly for blob sizes before
     * the repository reader is consulted.
     */
    private final Stage stage;
    /**
     * Every read, write, delete, mkdir and move, and every query's tree, goes through this single
     * object, so the query adapter and the write adapters work on the same state.
     */
    private final UnionStage unionStage;
    /**
     * Declares no methods; handing it out through getAbstraction is what reports rollback support
     * to callers.
     */
    private final DSTransactionSupportsRollback mDSTransactionSupportsRollback = new DSTransactionSupportsRollback() {
    };
    /**
     * Stays null until setMessage is called; getTransactionMessage turns null into an empty
     * string.
     */
    private String mTransactionMessage;
    /**
     * Set together with the tag name; a null message passed to setTag is stored as "", never as
     * null.
     */
    private String mTransactionTagMessage;
    /**
     * Stays null until setTag runs; getTransactionTagName turns null into "".
     */
    private String mTransactionTagName;
    /**
     * Declares no methods of its own and is handed out unchanged for DSPathId requests.
     */
    private final DSPathId mDSPathId = new DSPathId() {
    };

    /**
     * Created lazily on the first DSWizDB request and then reused for the rest of the transaction.
     */
    @Nullable
    private DSWizDB wizDB;

    private final DSIdRead mDSIdRead = new DSIdRead() {
        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
            // An id is turned into its path, so reading by id and reading by path reach the same
            // entry through readInternal.
            return readInternal(id.toPath(), consumer);
        }
    };

    private final DSPathRead mDSPathRead = WIZTransaction.this::readInternal;

    /**
     * Each call overwrites the previous message, so only the last one is kept.
     */
    private final DSTransactionUpdateMessage mDSTransactionMessage = new DSTransactionUpdateMessage() {
        @Override
        public Result<None, DSErr> setMessage(String message) {
            WIZTransaction.this.mTransactionMessage = message;
            return Result.none();
        }
    };

    private final DSTransactionCreateTag mDSTransactionTag = new DSTransactionCreateTag() {
        @Override
        public Result<None, DSErr> setTag(String name, String message) {
            // Name and message are replaced together; a later setTag call overwrites both.
            WIZTransaction.this.mTransactionTagMessage = message == null ? "" : message;
            WIZTransaction.this.mTransactionTagName = name;
            return Result.none();
        }
    };

    /**
     * getAbstraction hands this one object out for both DSPathWrite and DSPathWriteFSync, so both
     * end up in writeInternal.
     */
    private final DSPathWriteFSync mDSPathWrite = WIZTransaction.this::writeInternal;

    private final DSIdWrite mDSIdWrite = new DSIdWrite() {
        @Override
        public <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
            // Same id-to-path conversion as the id read adapter, so id writes and path writes
            // touch the same blobs.
            return writeInternal(id.toPath(), consumer);
        }
    };

    private final DSPathDelete mDSPathDelete = WIZTransaction.this::deleteInternal;

    private final DSIdCreate mDSIdCreate = new DSIdCreate() {
        @Override
        public <Res> Result<Id, DSErr> create(ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
            // The new entry gets a fresh random name at the root; its id is that path.
            Path path = Path.create(UUID.randomUUID().toString());
            // On failure the error is recast to the Id result type; on success the consumer's own
            // result value is discarded and only the new id is returned.
            Result<Res, DSErr> res = writeInternal(path, consumer);
            if (res.hasErr()) {
                return Result.castErr(res);
            }
            // The id is derived from the random root path and the data source's id, the same way
            // the subset adapters derive ids.
            return Result.ok(path.toId(parent.getId()));
        }
    };

    /**
     * Deletes by id go through the same path-based delete as deletes by path.
     */
    private final DSIdDelete mDSIdDelete = id -> deleteInternal(id.toPath());

    private final DSPathMkDir mDSPathMkDir = WIZTransaction.this::createDirectoryInternal;

    /**
     * Id-based mkdir shares createDirectoryInternal with the path form, so intermediate
     * directories are created the same way.
     */
    private final DSIdMkDir mDSIdMkDir = id -> createDirectoryInternal(id.toPath());

    private final DSPathMove mDSPathMove = WIZTransaction.this::moveInternal;

    /**
     * Answers five query kinds against the union stage's current tree and reports its fixed
     * capability set.
     */
    private final DSQuery mDSQuery = new DSQuery() {

        // Built once per query adapter; it lists every isolation level as guaranteed along with
        // all the abstractions and projections this transaction hands out.
        private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryTransactionTags.class)))

                .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
                .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
                .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.MVCC))
                .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.RepeatableRead))
                .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Serializable))

                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathWriteFSync.class))

                .addAbstraction(Capabilities.Cap.guaranteed(DSIdCreate.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdDelete.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdMkDir.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class))

                .addAbstraction(Capabilities.Cap.guaranteed(DSTransactionReverseCommit.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSTransactionCommitHook.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSTransactionCreateTag.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSTransactionUpdateMessage.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSTransactionSupportsRollback.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSWizDB.class))

                .addProjection(Capabilities.Cap.guaranteed(DTId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
                .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
                .addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
                .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))

                .create();

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(mCapabilities);
        }

        // Missing nodes and nodes marked deleted are treated alike, so deleted entries are never
        // reported as present.
        private boolean isNil(@Nullable MergeTree.TreeNode n) {
            return n == null || n.isDeleted();
        }

        private <T> Iterator<T> iteratorFrom(List<T> dtos) {

            return DS.iteratorFrom(dtos);
        }


        // Query kinds are tried in a fixed order: by id, by path, children by id, children by
        // path, then transaction tags. The first kind that matches decides the answer; if none
        // match the query is rejected as invalid. An IOException from any tree lookup becomes a
        // DSErr through DSErr.auto.
        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> visitor) {
            try {
                // entry by id

                Optional<QueryByFilterId.QueryByFilterIdAccess> element = Queries.getMaster(QueryByFilterId.class).apply(query);
                if (element.isPresent()) {
                    // The id is turned into a path and then a NamePath, and the lookup descends
                    // from the root of the current merged tree.
                    MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(element.get().getId().toPath()));

                    if (isNil(node)) {
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, element.get().getId().toString()));
                    }

                    // An entry needs a structural parent to fill in its parent fields, so an id
                    // without one is answered with ResourceNotFound even when a node was found.
                    if (element.get().getId().getStructuralParent().isPresent()) {
                        DTParentId parentId = new DTParentId(element.get().getId().getStructuralParent().get());
                        return visitor.apply(iteratorFrom(wrap(parentId, new DTParentPath(parentId.getValue().toPath()), query.getProjection(), node)));
                    }

                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, element.get().getId().toString()));
                }

                // entry by path
                Optional<QueryByFilterPath.QueryByFilterPathAccess> pathElement = Queries.getMaster(QueryByFilterPath.class).apply(query);
                if (pathElement.isPresent()) {
                    MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(pathElement.get().getPath()));
                    if (isNil(node)) {
                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, pathElement.get().getPath().toString()));
                    }

                    if (pathElement.get().getPath().getParent().isPresent()) {
                        // The parent's Id is rebuilt from the data source id and the parent path,
                        // so path queries report the same parent ids as id queries.
                        return visitor.apply(iteratorFrom(wrap(new DTParentId(Id.create(parent.getId(), pathElement.get().getPath().getParent().get())), new DTParentPath(pathElement.get().getPath().getParent().get()), query.getProjection(), node)));
                    }

                    // A path with no parent, such as the root itself, is reported as not found,
                    // matching the id branch.
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, pathElement.get().getPath().toString()));
                }

                Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> idChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
                if (idChildren.isPresent()) {
                    Id requestedId = idChildren.get().getParentId();
                    MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(requestedId.toPath()));
                    // A missing, deleted or non-directory parent still calls the visitor, with an
                    // empty iterator, instead of returning an error.
                    if (isNil(node) || node.getType() != TreeEntryType.Tree) {
                        return visitor.apply(DS.iteratorFrom(Collections.<DTO>emptyList()));
                    }

                    // The cast to TreeNodeDir relies on the Tree type check above; children are
                    // passed to wrap, which drops deleted ones.
                    return visitor.apply(iteratorFrom(wrap(new DTParentId(requestedId), new DTParentPath(requestedId.toPath()), query.getProjection(), ((MergeTree.TreeNodeDir) node).getChildren())));
                }


                Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> pathChildren = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
                if (pathChildren.isPresent()) {
                    Path requestedPath = pathChildren.get().getParentPath();

                    MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(NamePath.fromPath(requestedPath));
                    if (isNil(node) || node.getType() != TreeEntryType.Tree) {
                        return visitor.apply(DS.iteratorFrom(Collections.<DTO>emptyList()));
                    }

                    // Same as the id-children branch, except the parent id is rebuilt from the
                    // data source id and the requested path.
                    return visitor.apply(iteratorFrom(wrap(new DTParentId(Id.create(parent.getId(), requestedPath)), new DTParentPath(requestedPath), query.getProjection(), ((MergeTree.TreeNodeDir) node).getChildren())));
                }

                // list root snapshots

                if (Queries.getMaster(QueryTransactionTags.class).apply(query).isPresent()){
                    // If listing tags fails, the error is cast to the visitor's result type and
                    // the visitor is never called.
                    Result<Iterator<DTO>, DSErr> iterator = listSnapshotTags();

                    if(iterator.isOk()){
                        return visitor.apply(iterator.get());
                    }else{
                        return Result.castErr(iterator);
                    }
                }

                return Result.err(DSErr.invalidQuery(query));
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        }

        // Single-node form used by the by-id and by-path lookups; it wraps the node in a list and
        // defers to the list form.
        private List<DTO> wrap(DTParentId parentId, DTParentPath parentPath, Projection projection, MergeTree.TreeNode... nodes) throws IOException {
            return wrap(parentId, parentPath, projection, std.Collections.list(nodes));
        }


        // Children marked deleted are skipped, so the result can be shorter than the input; the
        // order of the remaining nodes is kept.
        private List<DTO> wrap(DTParentId parentId, DTParentPath parentPath, Projection projection, List<MergeTree.TreeNode> nodes) throws IOException {
            List<DTO> dtos = new ArrayList<>(nodes.size());
            for (int i = 0, nodesSize = nodes.size(); i < nodesSize; i++) {
                MergeTree.TreeNode node = nodes.get(i);
                if (!node.isDeleted()) {
                    DTO dto = wrapNode(parentId, parentPath, projection, node);
                    dtos.add(dto);
                }
            }

            return dtos;
        }

        // Builds one entry: its id and path are the parent's id and path with the node name added
        // as a child, and the parent fields are copied through as given. Blobs become Regular
        // entries and everything else becomes a Directory.
        private DTO wrapNode(DTParentId parentId, DTParentPath parentPath, Projection projection, MergeTree.TreeNode node) throws IOException {
            DTOBuilder builder = DTOBuilder.define(parent.getId());
            builder.put(DTId.class, new DTId(Id.createChild(parentId.getValue(), node.getName().toString())));
            builder.put(DTParentId.class, parentId);
            builder.put(DTPath.class, new DTPath(Path.createChild(parentPath.getValue(), node.getName().toString())));
            builder.put(DTParentPath.class, parentPath);
            // A second DTLastMod is put further down using the union stage's base timestamp.
            builder.put(DTLastMod.class, new DTLastMod(0L));
            builder.put(DTRevision.class, new DTRevision(node.getRevision()));

            if (node instanceof MergeTree.TreeNodeBlob) {
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
                MergeTree.TreeNodeBlob nBlob = (MergeTree.TreeNodeBlob) node;

                // the size is only looked up when it is requested
                if (projection.getProjections().isEmpty() || projection.getProjections().contains(DTBlobSize.class)) {
                    // The stage is asked first, then the repository reader; if neither knows the
                    // blob, the size is reported as 0.
                    Long blobSize = stage.getBlobSize(nBlob.getBlob());
                    if (blobSize == null) {
                        blobSize = getWiz().getReader().getBlobSize(nBlob.getBlob());
                    }

                    if (blobSize == null) {
                        blobSize = 0L;
                    }
                    builder.put(DTBlobSize.class, new DTBlobSize(blobSize));
                }

            } else {
                // Every node that is not a blob, whatever its actual type, is reported as a
                // directory and gets no size.
                builder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
            }

            builder.put(DTDisplayName.class, new DTDisplayName(node.getName().toString()));

            //have no accurate last modified
            builder.put(DTLastMod.class, new DTLastMod(unionStage.getBaseTimestamp()));

            return builder.create();
        }
    };


    /**
     * Moves the named head back to an existing commit and answers which commit the head currently
     * points at.
     */
    private final DSTransactionReverseCommit mDSTransactionReverseCommit = new DSTransactionReverseCommit() {
        @Override
        public Result<None, DSErr> reverseCommit(Snapshot revision) {
            try {
                // The snapshot id is taken as the Base16 form of a commit hash, which is how
                // getCurrent and listSnapshotTags write ids.
                Hash hash = new Hash(Base16.decode(revision.getId()));
                NodeCommit.Commit commit = getWiz().getReader().getCommit(hash);

                if (commit == null) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "commit '" + revision.getId() + "' not found"));
                }

                // The head is set before commit listeners are told, so listeners already see the
                // new head; they are told after the data source has let the repository lock go.
                getWiz().setHead(parent.getHeadName(), hash);
                // Queued only after the head was set successfully; notifyReversedCommits reports
                // the queue to the hooks later.
                mReversedCommits.add(revision);

                return Result.none();
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        }

        @Override
        public Result<Snapshot, DSErr> getCurrent() {
            // Looks up the head by the data source's head name, loads its commit, and builds a
            // Transaction-kind snapshot from that commit's message and time; a missing head or
            // commit gives ResourceNotFound.
            try {
                Head head = getWiz().getHead(parent.getHeadName());
                if (head == null) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "head '" + parent.getHeadName() + "' not found"));
                }

                NodeCommit.Commit commit = getWiz().getReader().getCommit(head.getCommit());
                if (commit == null) {
                    return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "commit '" + head.getCommit() + "' not found"));
                }

                return Result.ok(Snapshot.create(head.getCommit().toString(), parent.getHeadName(), commit.getMessage(), commit.getTime(), Snapshot.SnapshotKind.Transaction));
            } catch (IOException e) {
                return Result.err(DSErr.auto(e));
            }
        }
    };

    /**
     * Hooks are registered on the parent data source, not on this transaction, so they stay
     * registered after the transaction ends.
     */
    private final DSTransactionCommitHook mDSTransactionCommitHook = new DSTransactionCommitHook() {
        @Override
        public Result<None, DSErr> add(CommitHook hook) {
            parent.addCommitHook(hook);
            return Result.none();
        }

        @Override
        public Result<None, DSErr> remove(CommitHook hook) {
            parent.remCommitHook(hook);
            return Result.none();
        }
    };

    /**
     * Stays null unless DSTransactionTime.setTime was called; getTransactionTime returns it as is,
     * null included.
     */
    @Nullable
    private Long overriddenTransactionTime;

    /** The snapshots reverseCommit moved the head back to, for the commit hooks. */
    private final List<Snapshot> mReversedCommits = new ArrayList<>(1);

    /**
     * readAhead may be null; the union stage always uses the hierarchical tree kind.
     */
    WIZTransaction(WIZDataSource wizDataSource, Stage stage, @Nullable NodeCommit.Commit readAhead) throws IOException {
        this.parent = wizDataSource;
        this.stage = stage;
        unionStage = new UnionStage(stage, readAhead, NodeCommit.TreeKind.HIERARCHICAL);
    }

    /** Tells the commit hooks of each head reverseCommit moved back; called without the repository lock. */
    void notifyReversedCommits() {
        // Snapshots are reported in the order reverseCommit recorded them, each with its own id,
        // name, time, message and kind.
        for (Snapshot revision : mReversedCommits) {
            parent.notifyCommit(revision.getId(), revision.getName(), revision.getTimestamp(), revision.getMessage(), revision.getKind());
        }
        // Clearing the queue makes a second call report nothing, so no hook hears about the same
        // head move twice.
        mReversedCommits.clear();
    }

    /**
     * Always returns a non-null string: "" when no message was set.
     */
    String getTransactionMessage() {
        return mTransactionMessage == null ? "" : mTransactionMessage;
    }

    String getTransactionTagName() {
        return mTransactionTagName == null ? "" : mTransactionTagName;
    }

    String getTransactionTagMessage() {
        return mTransactionTagMessage == null ? "" : mTransactionTagMessage;
    }

    /**
     * Unlike the string getters, this can return null, meaning no time was set.
     */
    Long getTransactionTime() {
        return overriddenTransactionTime;
    }

    /**
     * Delegates to the union stage, so it reflects every write, delete, mkdir and move made
     * through this transaction.
     */
    public boolean hasModifications() {
        return unionStage.isModified();
    }

    /**
     * Compares the requested class by identity, so only the exact interface classes listed here
     * match and anything else gets invalidAbstraction. Most adapters are the shared fields; the
     * subset and time adapters are new objects on every call.
     */
    @Override
    public <T> Result<T, DSErr> getAbstraction(Class<T> interfaze) {
        if (interfaze == DSQuery.class) {
            return Result.ok((T) mDSQuery);
        } else if (interfaze == DSPathRead.class) {
            return Result.ok((T) mDSPathRead);
        } else if (interfaze == DSIdRead.class) {
            return Result.ok((T) mDSIdRead);
        } else if (interfaze == DSTransactionUpdateMessage.class) {
            return Result.ok((T) mDSTransactionMessage);
        } else if (interfaze == DSTransactionCreateTag.class) {
            return Result.ok((T) mDSTransactionTag);
        } else if (interfaze == DSTransactionSupportsRollback.class) {
            return Result.ok((T) mDSTransactionSupportsRollback);
        } else if (interfaze == DSPathWrite.class) {
            return Result.ok((T) mDSPathWrite);
        } else if (interfaze == DSPathWriteFSync.class) {
            // Returns the same object as DSPathWrite, since that field already implements the
            // fsync variant.
            return Result.ok((T) mDSPathWrite);
        } else if (interfaze == DSIdCreate.class) {
            return Result.ok((T) mDSIdCreate);
        } else if (interfaze == DSIdWrite.class) {
            return Result.ok((T) mDSIdWrite);
        } else if (interfaze == DSPathId.class) {
            return Result.ok((T) mDSPathId);
        } else if (interfaze == DSPathDelete.class) {
            return Result.ok((T) mDSPathDelete);
        } else if (interfaze == DSIdDelete.class) {
            return Result.ok((T) mDSIdDelete);
        } else if (interfaze == DSPathMkDir.class) {
            return Result.ok((T) mDSPathMkDir);
        } else if (interfaze == DSIdMkDir.class) {
            return Result.ok((T) mDSIdMkDir);
        } else if (interfaze == DSPathMove.class) {
            return Result.ok((T) mDSPathMove);
        } else if (interfaze == DSTransactionReverseCommit.class) {
            return Result.ok((T) mDSTransactionReverseCommit);
        } else if (interfaze == DSTransactionCommitHook.class) {
            return Result.ok((T) mDSTransactionCommitHook);
        } else if (interfaze == DSPathSubSet.class) {
            return Result.ok((T) new DSPathSubSet() {
                @Override
                public Result<DataSource, DSErr> subset(String prefix, Path subPath) {
                    // The sub data source is built over the parent data source, not over this
                    // transaction; the path is turned into an id against the parent's id.
                    Id id = subPath.toId(parent.getId());
                    VFSSubId sub = new VFSSubId(prefix, WIZTransaction.this.parent, id);
                    return Result.ok(new VFSSubPath(prefix, sub, subPath));
                }
            });
        } else if (interfaze == DSIdSubSet.class) {
            return Result.ok((T) new DSIdSubSet() {
                @Override
                public Result<DataSource, DSErr> subset(String prefix, Id subPath) {
                    VFSSubId sub = new VFSSubId(prefix, WIZTransaction.this.parent, subPath);
                    return Result.ok(new VFSSubPath(prefix, sub, subPath.toPath()));
                }
            });
        } else if (interfaze == DSTransactionTime.class) {
            return Result.ok((T) new DSTransactionTime() {
                @Override
                public Result<None, DSErr> setTime(long timeInSeconds) {
                    overriddenTransactionTime = timeInSeconds;
                    return Result.none();
                }
            });
        } else if (interfaze == DSWizDB.class) {
            // If creation throws, wizDB stays null and the next DSWizDB request tries again.
            if (wizDB == null) {
                try {
                    WizDBTransaction tx = WizDBTransaction.create(unionStage);
                    // The lambda captures one WizDBTransaction built on the union stage and
                    // returns that same instance on every call.
                    wizDB = () -> tx;
                    return Result.ok((T) wizDB);
                } catch (IOException e) {
                    return Result.err(DSErr.auto(e));
                }
            } else {
                return Result.ok((T) wizDB);
            }
        }

        return Result.err(DSErr.invalidAbstraction(interfaze));
    }

    /**
     * Package-level access to the same merged tree the query adapter walks.
     */
    MergeTree getTree() throws IOException {
        return getCurrentTree();
    }

    private MergeTree getCurrentTree() throws IOException {
        return unionStage.getCurrentTree();
    }

    private <Res> Result<Res, DSErr> readInternal(Path fullPath, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> consumer) {
        try {
            BlobWriter.StreamInfo<Result<Res, DSErr>> info = unionStage.read(NamePath.fromPath(fullPath), consumer);
            // A null stream info means no blob exists at that path, which is reported as
            // ResourceNotFound with the path in the message.
            if (info == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "a blob named '" + fullPath + "' has not been found"));
            }

            return info.getValue();
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private <Res> Result<Res, DSErr> writeInternal(Path fullPath, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> consumer) {
        try {
            // The consumer's own result is returned as is, so errors it produces reach the caller
            // unchanged.
            BlobWriter.StreamInfo<Result<Res, DSErr>> info = unionStage.write(NamePath.fromPath(fullPath), consumer);
            return info.getValue();
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private Result<None, DSErr> deleteInternal(Path fullPath) {
        try {
            // Any IOException from the union stage is converted with DSErr.auto, as in the other
            // internal operations.
            unionStage.delete(NamePath.fromPath(fullPath));
            return Result.none();
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private Result<None, DSErr> createDirectoryInternal(Path fullPath) {
        try {
            // mkDirs creates every missing directory along the path in one call.
            unionStage.mkDirs(NamePath.fromPath(fullPath));
            return Result.none();
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private Result<None, DSErr> moveInternal(Path src, Path dst, DSPathMove.CopyOption... copyOptions) {
        try {
            // Replacing is enabled only when exactly one option is given and it is
            // ReplaceExisting; for example, passing ReplaceExisting together with any other option
            // yields false, and so does passing no options.
            boolean replaceExisting = copyOptions.length == 1 && copyOptions[0] == DSPathMove.StandardCopyOption.ReplaceExisting;
            unionStage.move(NamePath.fromPath(src), NamePath.fromPath(dst), replaceExisting);
            return Result.none();
        } catch (NotUniqueException e) {
            // A destination clash reported by the union stage becomes a NotUnique error instead of
            // a generic one.
            return Result.err(new DSErr(DSErr.DSErrType.NotUnique));
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }

    private Wiz getWiz() {
        return parent.getWiz();
    }


    /**
     * Works in two passes: it loads every tag by name, then loads each tag's commit to build a
     * Tag-kind snapshot. A failure in getTags or getTag fails the whole listing, while a missing
     * commit or a per-tag IOException only skips that tag.
     */
    private Result<Iterator<DTO>, DSErr> listSnapshotTags() {
        try {
            List<String> names = getWiz().getTags();

            List<Tag> tags = new ArrayList<>(names.size());
            for (String name : names) {
                tags.add(getWiz().getTag(name));
            }

            List<DTO> res = new ArrayList<>(tags.size());
            for (Tag tag : tags) {
                try {
                    NodeCommit.Commit commit = getWiz().getReader().getCommit(tag.getCommit());
                    if(commit == null){
                        // Tags pointing at a commit the reader cannot find are left out without an
                        // error.
                        continue;
                    }

                    // The snapshot takes its name and message from the tag but its time from the
                    // tagged commit.
                    DTO dto = DTOBuilder.define(parent.getId())
                            .put(DTSnapshot.class, new DTSnapshot(Snapshot.create(tag.getCommit().toString(), tag.getName(), tag.getMessage(), commit.getTime(), Snapshot.SnapshotKind.Tag)))
                            .create();
                    res.add(dto);
                } catch (IOException e) {
                    // The error is logged and the loop goes on, so a single unreadable tag does
                    // not hide the other tags.
                    LoggerFactory.getLogger(getClass()).error("failed to load root: ", e);
                }
            }
            return Result.ok(DS.iteratorFrom(res));
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
    }
}
