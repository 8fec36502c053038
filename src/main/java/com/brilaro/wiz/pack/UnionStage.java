package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.tree.MergeTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Panic;

/**
 * The UnionStage writes to the stage but also allows to retrieve unmodified blobs from the tree.
 */
public class UnionStage {

    /**
     * Flag to indicate if we have committed some stuff receiving a blobHash but did not bother to merge the stage
     * into the merge tree.
     */
    private boolean modified;

    /**
     * For speedup we postpone the tree merge operation unless a change on the tree was performed.
     */
    private boolean needTreeMerge;

    /**
     * The stage where each write operation goes to.
     */
    private final Stage stage;

    /**
     * If the stage is modified, we must reflect the changes on the current tree as well
     */
    private final MergeTree currentTree;

    /**
     * Constructs a new UnionStage which is based on the given stage and commit.
     * If the given commit is null, we construct an empty union stage based upon the current system time, otherwise
     * we initialize with the provided timestamp.
     *
     * @param stage  the stage to which the deltas should go to.
     * @param commit the source for the tree to merge. May be null.
     */
    public UnionStage(Stage stage, @Nullable NodeCommit.Commit commit, NodeCommit.TreeKind treeKind) throws IOException {
        // The stage must be assigned first because loading a non-empty tree reads through the
        // stage's repository.
        this.stage = stage;
        // the current tree is loaded from the given commit, or empty if the commit has no tree of the requested kind
        switch (treeKind) {

            case HIERARCHICAL:
                if (commit == null || commit.getTree() == null) {
                    currentTree = MergeTree.createEmpty();
                } else {
                    // Only a commit that carries a hierarchical tree is loaded; a null commit or
                    // missing tree yields an empty tree.
                    currentTree = MergeTree.load(stage.getRepository().getReader(), commit, treeKind);
                }
                break;
            case RELATIONAL:
                if (commit == null || commit.getRelationalTree() == null) {
                    currentTree = MergeTree.createEmpty();
                } else {
                    // Same rule as the hierarchical case, but checked against the relational tree
                    // of the commit.
                    currentTree = MergeTree.load(stage.getRepository().getReader(), commit, treeKind);
                }
                break;
            default:
                // Any other tree kind is unsupported and aborts construction.
                throw new Panic();
        }

        // Both timestamps start equal, so a fresh stage reports no modification time beyond its
        // base.
        if (commit == null) {
            baseTimestamp = System.currentTimeMillis();
            lastModTimestamp = baseTimestamp;
        } else {
            baseTimestamp = commit.getTime();
            lastModTimestamp = baseTimestamp;
        }
    }


    /**
     * Returns the modified flag.
     */
    public boolean isModified() {
        return modified;
    }


    /**
     * Sets the modified flag and sets needTreeMerge to the same value.
     */
    public void setModified(boolean modified) {
        // Clearing the flag also drops a pending merge, so staged changes are no longer folded
        // into the current tree until the next write.
        this.modified = modified;
        this.needTreeMerge = modified;
    }


    /**
     * Returns the current tree.
     * Mind that this always reflects the state for the current commit tree, which may be modified if the stage
     * is modified too. Think of it like an "union-view".
     */
    public MergeTree getCurrentTree() throws IOException {
        // The merge is done lazily here, so a series of writes costs only one merge on the next
        // read.
        if (needTreeMerge) {
            mergeStageTreeIntoCurrentTree();
        }
        return currentTree;
    }


    /**
     * Merges the stashed mutations into the merge tree
     */
    private void mergeStageTreeIntoCurrentTree() throws IOException {
        currentTree.getRoot().mergeTree(stage.getTree().getRoot());
        needTreeMerge = false;
        // The last modification time advances only when a merge actually runs, not at each write.
        lastModTimestamp = System.currentTimeMillis();
    }

    /**
     * Denotes that this UnionStage has received some modification.
     */
    private void modifed() {
        // Only flags the change; the tree merge is postponed until getCurrentTree or a move needs
        // it.
        needTreeMerge = true;
        modified = true;

    }

    private final long baseTimestamp;
    private long lastModTimestamp;


    /**
     * Returns the timestamp when this Union Stage was created. This relates either to the base commit
     * or to the current time if there was no commit.
     */
    public long getBaseTimestamp() {
        return baseTimestamp;
    }

    /**
     * Returns the timestamp when this Union Stage was last modified.
     */
    public long getLastModTimestamp() {
        return lastModTimestamp;
    }

    /**
     * Sets the last modified timestamp.
     */
    public void setLastModTimestamp(long lastModTimestamp) {
        this.lastModTimestamp = lastModTimestamp;
    }

    public <R> BlobWriter.StreamInfo<R> write(NamePath path, ExceptionalFunction<R, OutputStream, IOException> consumer) throws IOException {
        modifed();
        return stage.putBlob(path, consumer);
    }

    public void delete(NamePath path) throws IOException {
        modifed();
        stage.remove(path);
    }

    public void mkDirs(NamePath path) throws IOException {
        modifed();
        stage.putDir(path);
    }

    public void move(NamePath src, NamePath dst, boolean overwrite) throws IOException {
        // The move is resolved against the merged tree, so earlier staged writes must be visible
        // before the source is looked up.
        stage.move(getCurrentTree(), src, dst, overwrite);
        modifed();

        // merge eagerly after a move
        mergeStageTreeIntoCurrentTree();
    }

    /*
    if it is in the stage return it, otherwise the tree knows it already
     */
    @Nullable
    public <R> BlobWriter.StreamInfo<R> read(NamePath path, ExceptionalFunction<R, InputStream, IOException> consumer) throws IOException {
        // Staged content wins over the tree, so an uncommitted write shadows the committed blob at
        // the same path.
        Hash h = stage.getBlobHash(path);
        if (h != null) {
            return stage.getBlob(h, consumer);
        }

        MergeTree.TreeNode n = getCurrentTree().getRoot().getFromTree(path);
        if (n == null) {
            // An unknown path gives null rather than an exception.
            return null;
        }

        if (n instanceof MergeTree.TreeNodeBlob) {
            MergeTree.TreeNodeBlob blobNode = (MergeTree.TreeNodeBlob) n;
            BlobWriter.StreamInfo<R> si = stage.getRepository().getReader().readStream(blobNode.getBlob(), consumer);
            if (si == null) {
                // The tree names a blob the reader cannot find; null is still returned after the
                // warning.
                LoggerFactory.getLogger(getClass()).warn("tried to read a known entry '{}' which refers to the missing blob '{}'", path, blobNode.getBlob());
            }
            return si;
        } else {
            // Directories cannot be read as blobs, so null is returned.
            LoggerFactory.getLogger(getClass()).warn("tried to read the directory '{}' as a blob", path);
            return null;
        }
    }

    @Nullable
    public <R> BlobWriter.StreamInfo<R> read(Hash hash, ExceptionalFunction<R, InputStream, IOException> consumer) throws IOException {
        // Reads by hash go straight to the stage and skip the union tree.
        return stage.getBlob(hash, consumer);
    }

    @Nullable
    public Node getNode(Hash hash) throws IOException {
        return stage.getUnifiedReader().readNode(hash);
    }
}
