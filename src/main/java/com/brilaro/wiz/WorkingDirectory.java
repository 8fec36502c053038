/*
 * Keeps a directory on disk in step with commits, detecting changes by comparing file modification
 * times against a persisted workspace index rather than file content. The index is read from
 * workspace.idx in the repository folder on construction, replaced after each commit or checkout,
 * and held in the index field. getDelta scans the folder and compares mtimes to produce Added,
 * Modified and Removed entries. commit stages such entries, merges them into the tree of the
 * index's commit, moves a branch and updates the index. checkoutForced deletes indexed files,
 * writes a commit's blobs out and rebuilds the index from the tree.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryStatus;

import io.Files;
import io.Streams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Panic;

/**
 * A working directory contains a folder structure, just like a normal directory. Change detection is based on the
 * file modification times recorded in a workspace index instead of the file content.
 */
public class WorkingDirectory {
    /**
     * Replaced as a whole after commit or checkout, never edited in place; its commitHash becomes
     * the parent of the next commit.
     */
    private WorkspaceIndex index; //the workspace index, which corresponds to the last commit
    private final Wiz wiz;
    private final Path folder;
    /**
     * Monitor held only by checkoutForced while it deletes files, writes the tree and replaces the
     * index.
     */
    private final Object lock;

    /**
     * If workspace.idx does not exist yet, the index starts empty with no branch or hash, so the
     * first commit gets no parent.
     */
    public WorkingDirectory(Wiz wiz, File folder) throws IOException {
        this.wiz = wiz;
        this.folder = folder.toPath();
        lock = new Object();

        //read workspace index
        readIndex();
    }

    /**
     * Commits the given changed entries on top of the current commit and moves the given branch to the new commit.
     *
     * @param dst the changed entries to commit
     */
    public void commit(String commitBranch, String comment, List<FlatWorkingDirectoryEntry> dst) throws IOException {

        // Null when the index has no commit hash, e.g. on a fresh workspace; the new commit is
        // then a root commit.
        Hash canonicalHead = index.commitHash;
        Stage stage = wiz.getStages().create();

        try {
            for (FlatWorkingDirectoryEntry entry : dst) {
                // Added and Modified both store the file's current bytes from its absolute path;
                // Removed drops the path from the stage; Unchanged is skipped; any other status
                // panics.
                switch (entry.getStatus()) {
                    case Modified:
                        stage.putNIO(entry.getPath(), entry.getAbsolutePath());
                        break;
                    case Added:
                        stage.putNIO(entry.getPath(), entry.getAbsolutePath());
                        break;
                    case Removed:
                        stage.remove(entry.getPath());
                        break;
                    case Unchanged:
                        break;
                    default:
                        throw new Panic();
                }
            }

            List<Hash> parents = new ArrayList<>();
            if (canonicalHead != null) {
                parents.add(canonicalHead);
            }
            MergeTree ourTree = stage.getTree();

            // With a parent present, the head commit's tree is loaded, mergeTree is called on its
            // root with the staged root, and that head tree object is what gets committed instead
            // of the staged tree.
            if (canonicalHead != null) {
                LoggerFactory.getLogger(getClass()).warn("TODO: fixme automerge RELATIONAL");
                MergeTree theirTree = MergeTree.load(wiz.getReader(), wiz.getReader().getCommit(canonicalHead),NodeCommit.TreeKind.HIERARCHICAL);
                theirTree.getRoot().mergeTree(ourTree.getRoot());
                ourTree = theirTree;
            }
            NodeCommit commit = stage.commit(System.currentTimeMillis(), parents, comment, ourTree, Stage.OnCommitOption.DiscardOnSuccess);
            wiz.setHead(commitBranch, commit.getHash());
            //UPDATE index
            LoggerFactory.getLogger(getClass()).warn("TODO: fixme automerge RELATIONAL");
           // The new index is derived from the previous one plus dst, not from a rescan, so paths
           // outside dst keep their recorded mtimes.
           updateIndexAsUnchanged(MergeTree.load(wiz.getReader(), commit.getCommit(),NodeCommit.TreeKind.HIERARCHICAL),commitBranch,commit.getHash(),dst);

        } finally {
            // Runs on success and failure alike, so the stage is released even if staging, merging
            // or writing the index throws.
            stage.discard();
        }
    }

    /**
     * Forced: indexed files are deleted without checking for local edits, then every blob of the
     * commit is written and the index is rebuilt from the written files' mtimes. Files absent from
     * the index are left as they are.
     */
    public void checkoutForced(String branchName, NodeCommit commit) throws IOException {
        synchronized (lock) {
            removeUnmodified();
            LoggerFactory.getLogger(getClass()).warn("TODO: fixme automerge RELATIONAL");
            MergeTree tree = MergeTree.load(wiz.getReader(), commit.getCommit(),NodeCommit.TreeKind.HIERARCHICAL);

            checkoutRecursive(tree.getRoot(), folder);
            captureIndexAsUnchanged(tree,branchName,commit.getHash());

        }
    }

    /**
     * Deletes every regular file named in the index regardless of its mtime; directory entries
     * fail isFile and stay, as do files not in the index.
     */
    private void removeUnmodified() throws IOException {
        for (Map.Entry<NamePath, FEntry> e : index.index.entrySet()) {
            Path p = e.getKey().toNIOPath();
            //always use our tree and not the branch
            File src = folder.resolve(p).toFile();
            if (src.isFile()) {
                Files.delete(src);
            }
        }
    }

    /**
     * Just like a git status, will reveal all modified, new or dropped files which do not yet have been commited.
     */
    public List<FlatWorkingDirectoryEntry> getDelta() throws IOException {
        // The scan records directories as well as files. Any mtime difference, earlier or later,
        // counts as a change: indexed 1000 and on disk 1000 gives nothing, on disk 1005 gives
        // Modified. Unchanged entries are never emitted.
        WorkspaceIndex current = WorkspaceIndex.allFiles(wiz.getOptions(), folder);
        List<FlatWorkingDirectoryEntry> dst = new ArrayList<>();
        for (Map.Entry<NamePath, FEntry> e : current.index.entrySet()) {
            Path path = folder.resolve(e.getKey().toNIOPath());

            FEntry entry = index.index.get(e.getKey());

            if (entry == null) {
                //added
                dst.add(new FlatWorkingDirectoryEntry(e.getKey(), path, TreeEntryStatus.Added));
            } else {
                if (e.getValue().mtime != entry.mtime) {
                    //modified
                    dst.add(new FlatWorkingDirectoryEntry(e.getKey(), path, TreeEntryStatus.Modified));

                }
            }
        }

        //check for removals
        for (Map.Entry<NamePath, FEntry> e : index.index.entrySet()) {
            if (!current.index.containsKey(e.getKey())) {
                Path path = folder.resolve(e.getKey().toNIOPath());
                dst.add(new FlatWorkingDirectoryEntry(e.getKey(), path, TreeEntryStatus.Removed));
            }
        }
        // Added and modified entries come first in sorted path order, followed by removals in
        // sorted path order.
        return dst;
    }

    //builds the workspace index from the checked out tree and persists it
    private void captureIndexAsUnchanged(MergeTree tree, String branch, Hash commitHash) throws IOException {
        // Stats each path of the checked-out tree on disk rather than walking the folder, so
        // untracked files stay out of the index.
        WorkspaceIndex idx = WorkspaceIndex.create(wiz.getOptions(), folder, tree, branch, commitHash);
        writeIndex(idx);
        index = idx;
    }

    private void updateIndexAsUnchanged(MergeTree tree, String branch, Hash commitHash, List<FlatWorkingDirectoryEntry> entryList) throws IOException {
        // Reads fresh mtimes for added and modified entries at this moment, so an edit made
        // between getDelta and commit is recorded as if committed.
        WorkspaceIndex idx = WorkspaceIndex.update(index, branch, commitHash, entryList);
        writeIndex(idx);
        index = idx;
    }

    private void writeIndex(WorkspaceIndex idx) throws IOException {
        // Closing the DataOutputStream inside the callback flushes the buffered bytes before
        // writeFile completes.
        Streams.writeFile(new File(wiz.getFolder(), "workspace.idx"), os -> {
            try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(os))) {
                idx.write(dos);
            }

            return None.NIL;
        });
    }

    private void readIndex() throws IOException {
        File wsIdx = new File(wiz.getFolder(), "workspace.idx");
        if (!wsIdx.exists()) {
            index = new WorkspaceIndex(wiz.getOptions(), new TreeMap<>(), null, null);
        } else {
            index = Streams.readFile(wsIdx, is -> {
                try (DataInputStream dis = new DataInputStream(new BufferedInputStream(is))) {
                    // The hash length comes from the options, so the file must be read with the
                    // same hash algorithm it was written with.
                    return WorkspaceIndex.read(wiz.getOptions(), dis);
                }
            });
        }
    }


    /**
     * Files are overwritten through TRUNCATE_EXISTING and CREATE. A directory is only created when
     * a blob is written inside it, so tree nodes holding no blobs at any depth produce no folder
     * on disk.
     */
    private void checkoutRecursive(MergeTree.TreeNodeDir tree, Path parent) throws IOException {
        //TODO inefficient, we maybe have to copy plenty of the already correct files
        for (MergeTree.TreeNode e : tree.getChildren()) {
            Path local = parent.resolve(e.getName().toString());
            switch (e.getType()) {
                case Blob:
                    MergeTree.TreeNodeBlob treeNodeBlob = (MergeTree.TreeNodeBlob) e;

                    // Created before each blob so the first file of a nested directory has its
                    // parents in place.
                    java.nio.file.Files.createDirectories(parent);
                    try (OutputStream os = java.nio.file.Files.newOutputStream(local, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
                        // A new BlobReader is built per blob and streams its content straight into
                        // the open file.
                        new BlobReader(wiz.getOptions(), wiz.getReader()).readStream(treeNodeBlob.getBlob(), is -> Streams.transfer(is, os));
                    }
                    break;
                case Tree:
                    checkoutRecursive((MergeTree.TreeNodeDir) e, local);
                    break;
                default:
                    throw new Panic();
            }
        }
    }

    /**
     * Holds only the modification time; equality and hashing use mtime alone, folding the 64-bit
     * value into 32 bits as Long.hashCode does.
     */
    private static class FEntry {
        /**
         * The modification epoch millis in UTC.
         */
        private final long mtime;

        FEntry(long mtime) {
            this.mtime = mtime;
        }

        void write(DataOutput dos) throws IOException {
            dos.writeLong(mtime);
        }

        static FEntry read(DataInput dis) throws IOException {
            long mtime = dis.readLong();
            return new FEntry(mtime);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FEntry fEntry = (FEntry) o;

            return mtime == fEntry.mtime;
        }

        @Override
        public int hashCode() {
            return (int) (mtime ^ (mtime >>> 32));
        }
    }

    /**
     * Maps repository-relative paths to mtimes, together with the branch and commit the workspace
     * was last synced to. Both are null for a raw folder scan.
     */
    static class WorkspaceIndex {
        /**
         * Just a reference, which must be equal to the underlying wiz reference.
         */
        private final Options options;
        private final Map<NamePath, FEntry> index;

        @Nullable
        private final String branch;

        @Nullable //e.g. if total file based scan
        private final Hash commitHash;

        WorkspaceIndex(Options options, Map<NamePath, FEntry> index, @Nullable String branch, @Nullable Hash commitHash) {
            this.options = options;
            this.index = index;
            this.branch = branch;
            this.commitHash = commitHash;

        }

        /**
         * Layout: presence flag and branch, presence flag and raw hash bytes, a long entry count,
         * then path and mtime pairs in map order; read must mirror it exactly. writeUTF fails for
         * a branch name longer than 65535 encoded bytes.
         */
        void write(DataOutput dos) throws IOException {
            if (branch == null) {
                dos.writeBoolean(false);
            } else {
                dos.writeBoolean(true);
                dos.writeUTF(branch);
            }
            if (commitHash == null) {
                dos.writeBoolean(false);
            } else {
                dos.writeBoolean(true);
                Streams.writeBytes(dos, commitHash);
            }
            dos.writeLong(index.size());
            for (Map.Entry<NamePath, FEntry> e : index.entrySet()) {
                e.getKey().write(dos);
                e.getValue().write(dos);
            }

        }

        static WorkspaceIndex read(Options options, DataInput dis) throws IOException {
            boolean hasBranch = dis.readBoolean();
            String branch = null;
            if (hasBranch) {
                branch = dis.readUTF();
            }
            boolean hasHash = dis.readBoolean();
            Hash hash = null;
            if (hasHash) {
                byte[] tmp = new byte[options.getHashAlgorithm().getSize()];
                dis.readFully(tmp);
                hash = new Hash(tmp);
            }
            long size = dis.readLong();
            Map<NamePath, FEntry> index = new TreeMap<>();
            // The count is a long, so the loop counter is one too; entries go into a TreeMap,
            // keeping sorted order whatever the file holds.
            for (long i = 0; i < size; i++) {
                index.put(NamePath.read(options, dis), FEntry.read(dis));
            }
            return new WorkspaceIndex(options, index, branch, hash);
        }

        static WorkspaceIndex update(WorkspaceIndex old, String branch, Hash commitHash, List<FlatWorkingDirectoryEntry> entries) throws IOException {
            // Copies the old map, so the previous index is not changed even if writing the new one
            // fails.
            WorkspaceIndex idx = new WorkspaceIndex(old.options, new TreeMap<>(old.index), branch, commitHash);
            for (FlatWorkingDirectoryEntry e : entries) {
                switch (e.getStatus()) {
                    case Modified:
                    case Added:
                        // NOFOLLOW_LINKS makes a symbolic link record its own mtime, not its
                        // target's.
                        FEntry fe = new FEntry(java.nio.file.Files.getLastModifiedTime(e.getAbsolutePath(), LinkOption.NOFOLLOW_LINKS).toMillis());
                        idx.index.put(e.getPath(), fe);
                        break;
                    case Removed:
                        idx.index.remove(e.getPath());
                        break;
                    case Unchanged:
                        break;
                    default:
                        throw new Panic();
                }
            }
            return idx;
        }

        /**
         * We have already a canonical tree in our database and the file mtime anyway. Therefore create the index by only
         * flattening and scanning the file times AND NOT THE BINARY CONTENT.
         */
        static WorkspaceIndex create(Options options, Path rootPath, MergeTree tree, @Nullable String branch, @Nullable Hash commitHash) throws IOException {
            Map<NamePath, FEntry> index = new TreeMap<>();
            for (Map.Entry<NamePath, MergeTree.TreeNode> e : tree.getRoot().flatten(NamePath.getRoot()).entrySet()) {
                if(e.getKey().size() == 0){
                    continue; //the trailing empty path actually means the root path itself, which is equal to the rootPath itself
                }
                Path local = rootPath.resolve(e.getKey().toNIOPath());
                try {
                    // A path in the tree but missing on disk is left out of the index, so getDelta
                    // reports it neither as removed nor as added.
                    FEntry fe = new FEntry(java.nio.file.Files.getLastModifiedTime(local, LinkOption.NOFOLLOW_LINKS).toMillis());
                    index.put(e.getKey(), fe);
                } catch (NoSuchFileException nsfe) {
                    //just ignore
                }
            }
            return new WorkspaceIndex(options, index, branch, commitHash);
        }

        /**
         * Walks the folder without following links, recording both files and directories with
         * their mtimes. The result has no branch or hash, because it reflects the disk rather than
         * a commit.
         */
        static WorkspaceIndex allFiles(Options options, Path folder) throws IOException {
            Map<NamePath, FEntry> index = new TreeMap<>();
            java.nio.file.Files.walkFileTree(folder, new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path file, BasicFileAttributes attrs) throws IOException {
                    // Matches by name at any depth, so every directory called .wiz is skipped
                    // along with its contents.
                    if (file.getFileName().toString().equals(".wiz")) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    add(file, attrs);

                    if (attrs.isSymbolicLink()) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    add(file, attrs);
                    return FileVisitResult.CONTINUE;
                }

                private void add(Path file, BasicFileAttributes attrs) {
                    // The root itself is excluded because relativizing it yields an empty path.
                    if (file.equals(folder)) {
                        return;
                    }
                    NamePath path = NamePath.fromNIOPath(folder.relativize(file));
                    FEntry fe = new FEntry(attrs.lastModifiedTime().toMillis());
                    index.put(path, fe);
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // The failed path is logged and left out of the index, and the walk goes on.
                    LoggerFactory.getLogger(getClass()).warn("failed to visit {}", file);

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });

            return new WorkspaceIndex(options, index, null, null);
        }


    }

    /**
     * One change found by getDelta or passed to commit: the repository-relative path used for
     * staging and the index, the absolute path used to read content and mtimes, and the status.
     */
    public final static class FlatWorkingDirectoryEntry {
        private final Path absolutePath;
        private final NamePath path;
        private final TreeEntryStatus status;

        public FlatWorkingDirectoryEntry(NamePath path, Path absolutePath, TreeEntryStatus status) {
            this.absolutePath = absolutePath;
            this.path = path;
            this.status = status;
        }

        public TreeEntryStatus getStatus() {
            return status;
        }

        public NamePath getPath() {
            return path;
        }

        public Path getAbsolutePath() {
            return absolutePath;
        }
    }
}
