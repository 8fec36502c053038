package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeReaderDelegate;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.NotUniqueException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.MergeTree.MergeTreeVisitOption;
import com.brilaro.wiz.tree.MergeTree.State;
import com.brilaro.wiz.tree.MergeTree.TreeNode;
import com.brilaro.wiz.tree.MergeTree.TreeNodeBlob;
import com.brilaro.wiz.tree.MergeTree.TreeNodeDir;
import com.brilaro.wiz.tree.MergeTree.TreeNodeDirEager;
import com.brilaro.wiz.tree.TreeEntryType;

import de.brilaro.core.json.JSONObject;

import io.Base16;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.ExceptionalFunction;
import std.None;
import std.Panic;
import std.ThreadSafe;

/**
 * Stage is a temporary pack writer and maps the pack data first into the folder of its allocator.
 * At first it is not transactional and not synced with other stages. Of course, this shall be done
 * by the client of the Stage.
 * <p>
 * The tree is read into memory on first use and kept there under modification. Thus, a potentially
 * high memory usage can easily happen.
 */
public final class Stage implements Destroyable, ThreadSafe {

    /**
     * All mutable state below is guarded by methodLock; every public method that touches the tree,
     * the volume or the reader takes that lock first.
     */
    private final Wiz repository;
    private final VolumeAllocator allocator;
    private final File fileTree;
    private final Object methodLock;
    /**
     * Loaded lazily by getCurrentTree, either from tree.json or as an empty tree; null until first
     * use and again after discard.
     */
    private MergeTree currentTree;
    /**
     * Unmodifiable view of currentTree, created together with it so getTree can hand it out
     * without exposing the mutable tree.
     */
    private MergeTree currentReadOnly;
    private VolumeLocal dstVolume;
    /**
     * Replaced by getVolume once a volume is allocated, so the reader then sees the stage's own
     * pack data as well as the repository.
     */
    private NodeReader unifiedReader;
    private boolean destroyed;

    private Stage(Wiz repository, VolumeAllocator allocator) {
        this.repository = repository;
        this.allocator = allocator;
        // The persisted tree lives inside the allocator folder, so discard removes it together
        // with the temporary pack data.
        this.fileTree = new File(allocator.getFolder(), "tree.json");
        this.methodLock = new Object();
    }

    public Wiz getRepository() {
        return repository;
    }

    public static Stage open(Wiz repository, VolumeLocal dstVolume) {
        // Wraps a fixed volume; isEmpty reports false, so getUnifiedReader always includes this
        // volume and getVolume always returns it.
        VolumeAllocator allocator = new VolumeAllocator() {
            @Override
            public VolumeLocal allocate() {
                return dstVolume;
            }

            @Override
            public File getFolder() {
                return dstVolume.getFolder();
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        };
        return open(repository, allocator);
    }

    /**
     * Creates a new transaction like stage which collects modifications until they get either
     * commited or discarded.
     */
    public static Stage open(Wiz repository, VolumeAllocator allocator) {
        return new Stage(repository, allocator);
    }

    /**
     * Do only initialize lazy, the tree actually not needed for every operation.
     */
    private MergeTree getCurrentTree() throws IOException {
        // The tree is read at most once per stage; later calls reuse the in-memory tree, which
        // from then on is the only authoritative state until save writes it back.
        if (currentTree == null) {
            if (fileTree.exists()) {
                currentTree = Streams.readFile(fileTree, inputStream -> {
                    JSONObject json = JSONObject.read(inputStream);
                    // Deserializing needs the unified reader, so loading the tree may also
                    // allocate the volume through getVolume.
                    return MergeTree.fromJson(getUnifiedReader(), json);
                });
            } else {
                currentTree = MergeTree.createEmpty();
            }
            currentReadOnly = MergeTree.unmodifiable(currentTree);

        }
        return currentTree;
    }

    /**
     * Provides a merged view on the given repository reader (most likely for key to hash resolving)
     * and the current volume file.
     */
    public NodeReader getUnifiedReader() throws IOException {
        if (unifiedReader == null) {
            // An empty allocator means there is nothing local to read yet, so only the repository
            // reader is wrapped and no volume is allocated just to build the reader.
            if (allocator.isEmpty()) {
                unifiedReader = NodeReaderDelegate.create(repository.getReader());
            } else {
                unifiedReader = NodeReaderDelegate.create(repository.getReader(), getVolume());
            }
        }

        return unifiedReader;
    }

    private VolumeLocal getVolume() throws IOException {
        if (dstVolume == null) {
            // Allocation happens only once; commit and discard rely on dstVolume staying set, so
            // later getVolume calls return the same volume.
            VolumeLocal local = allocator.allocate();

            // consider all of the repository pack-files and the current volume file
            unifiedReader = NodeReaderDelegate.create(repository.getReader(), local);

            // the writer now keeps track on hashes of the temporary and the repository
            dstVolume = NodeReaderDelegate.create(repository.getOptions(), local, unifiedReader);
        }

        return dstVolume;
    }

    private void checkState() {
        if (destroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    /**
     * Removes logically and physically and more significant the tree structure.
     *
     * If the hash of a delete marker is returned by a getter function, the resolver shall resolve
     * the given hash into an empty data chunk or to null.
     */
    public void remove(NamePath path) throws IOException {
        // The tree change happens before the physical deletion, so the returned node still
        // describes what has to be deleted from the volume.
        synchronized (methodLock) {
            checkState();
            //unset from in-memory-tree
            TreeNode node = deleteFromMemoryTree(path);

            //and remove now one-by-one from fs including all forks and attributes
            removeRecursivePhysically(node);
        }
    }

    private void removeRecursivePhysically(@Nullable TreeNode child) throws IOException {
        // A null node means an intermediate path element was missing; only a delete marker was
        // recorded and there is nothing to delete physically.
        if (child == null) {
            return;
        }

        if (child instanceof TreeNodeBlob) {
            TreeNodeBlob b = (TreeNodeBlob) child;
            deletePhysically(b.getBlob());
            deletePhysically(b.getForks());
            deletePhysically(b.getAttributes());

        } else {
            ((TreeNodeDir) child).forEach(MergeTreeVisitOption.DeepAll, treeNode -> {
                if (treeNode instanceof TreeNodeBlob) {
                    TreeNodeBlob b = (TreeNodeBlob) treeNode;
                    deletePhysically(b.getBlob());
                    deletePhysically(b.getForks());
                    deletePhysically(b.getAttributes());
                }
                return true;
            });
        }
    }

    /**
     * PutBlob writes the complete content of a blob into the stage pack.
     */
    public <R> BlobWriter.StreamInfo<R> putBlob(NamePath path, ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException {
        synchronized (methodLock) {
            checkState();
            //first invalidate all blobs stored here (unset)
            // this marks and deletes all existing data
            remove(path);

            //and write now the new state
            BlobWriter.StreamInfo<R> info = getVolume().putBlob(fn);

            //finally set the actual entry into the tree
            setBlobIntoMemoryTree(path, info.getNode().getHash(), false, true);

            return info;
        }
    }


    /**
     * puts a regular file or a directory entry by using the java.nio APIs
     */
    public void putNIO(NamePath path, Path src) throws IOException {
        synchronized (methodLock) {
            // Symlinks are not followed, so a link is neither a regular file nor a directory here
            // and ends in the Panic branch.
            if (Files.isRegularFile(src, LinkOption.NOFOLLOW_LINKS)) {
                putBlob(path, os -> {
                    InputStream inputStream = Files.newInputStream(src, StandardOpenOption.READ);
                    try {
                        Streams.transfer(inputStream, os);
                    } finally {
                        inputStream.close();
                    }
                    return None.NIL;
                });
            } else if (Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)) {
                putDir(path);
            } else {
                throw new Panic("currently unsupported");
            }
        }
    }

    /**
     * GetBlobHash returns the current hash of an actually existing blob from the current tree
     * of this write only stage. Note, that this may conflict with garbage collection as soon as this
     * stage has been committed or discarded.
     *
     * @return the hash or null, if the blob or the path do not exist
     */
    public @Nullable Hash getBlobHash(NamePath path) throws IOException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            //navigate to the previous location
            TreeNode target = getCurrentTree().getRoot().getFromTree(path);
            if (target == null) {
                return null;
            }

            // A directory at this path is reported as a wrong type rather than as absent.
            if (!(target instanceof TreeNodeBlob)) {
                throw new WrongNodeTypeException(TreeEntryType.Blob, TreeEntryType.Tree);
            }

            return ((TreeNodeBlob) target).getBlob();
        }
    }

    /**
     * Returns the physical storage size of the blob.
     *
     * @param hash the blob hash for which you are interested about the size
     * @return the stream size
     * @throws WrongNodeTypeException if the hash is not a blob
     */
    public @Nullable Long getBlobSize(Hash hash) throws IOException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            Node node = getUnifiedReader().readNode(hash);
            if (node == null) {
                return null;
            }
            if (!(node instanceof NodeBlob)) {
                throw new WrongNodeTypeException(NodeType.Blob, node.getType());
            }

            return ((NodeBlob) node).getStreamSize();
        }
    }

    /**
     * Returns the physical storage size of the blob.
     * @param path the path which must address an existing blob
     * @return the stream size
     * @throws WrongNodeTypeException if the resolved hash is not a blob or on structural problems inside the tree
     */
    public @Nullable Long getBlobSize(NamePath path) throws IOException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            //navigate to the previous location
            TreeNode target = getCurrentTree().getRoot().getFromTree(path);
            if (target == null) {
                return null;
            }

            if (!(target instanceof TreeNodeBlob)) {
                throw new WrongNodeTypeException(TreeEntryType.Blob, target.getType());
            }

            // The path form resolves to the hash and delegates, so both overloads report the same
            // size for the same blob.
            return getBlobSize(((TreeNodeBlob) target).getBlob());
        }
    }

    /**
     * GetBlob reads the actual blob from the path. Note, that this may conflict with garbage collection
     * as soon as this stage has been committed or discarded.
     *
     * @return null, if not present, otherwise the stream info representing the size, hash and checksum
     * @throws IOException           if the underlying IO operations fail
     * @throws NodeNotFoundException if the hash cannot be resolved in the inner or outer merge set
     * @throws WrongNodeTypeException if the path is not a blob
     */
    public @Nullable <R> BlobWriter.StreamInfo<R> getBlob(NamePath path, ExceptionalFunction<R, InputStream, IOException> fn) throws IOException,
            NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
        // A missing path yields a null hash, which is passed on to the hash-based getBlob
        // unchanged.
        Hash hash = getBlobHash(path);
        return getBlob(hash, fn);
    }

    public void move(MergeTree currentTree, NamePath src, NamePath dst, boolean overwrite) throws IOException, NodeNotFoundException, NotUniqueException {
        synchronized (methodLock) {
            checkState();
            // A path of size 0 addresses the root, which cannot be detached from or attached to a
            // parent.
            if (src.size() == 0 || dst.size() == 0) {
                throw new NodeNotFoundException("cannot move root node");
            }

            //navigate to the previous location
            TreeNode originSrc = currentTree.getRoot().getFromTree(src);
            if (originSrc == null) {
                throw new NodeNotFoundException("the src node is not found in the given tree: " + src);
            }

            // without overwrite, an existing target is kept and the move refused
            TreeNode originDst = currentTree.getRoot().getFromTree(dst);
            if (!overwrite && originDst != null && !originDst.isDeleted()) {
                throw new NotUniqueException();
            }

            //first invalidate all blobs stored here (unset)
            // this marks and deletes all existing data
            remove(src);

            // an overwrite by move shall notice the old target as deleted in a merge
            remove(dst);

            //and write now the new state
            TreeNodeDir parent = ensureParent(dst, false, true);
            // The clone takes the last name of dst, so the moved subtree keeps its content under
            // the new name.
            parent.putEntry(originSrc.clone(dst.getLast()));
        }
    }

    /**
     * GetBlob reads the actual blob from the hash. Note, that this may conflict with garbage collection
     * as soon as this stage has been committed or discarded.
     *
     * @return null, if not present, otherwise the stream info representing the size, hash and checksum
     * @throws IOException           if the underlying IO operations fail
     * @throws NodeNotFoundException if the hash cannot be resolved in the inner or outer merge set
     * @throws WrongNodeTypeException if the hash is not a blob
     */
    public @Nullable <R> BlobWriter.StreamInfo<R> getBlob(Hash hash, ExceptionalFunction<R, InputStream, IOException> fn) throws IOException,
            NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            BlobReader reader = new BlobReader(repository.getOptions(), getUnifiedReader());
            return reader.readStream(hash, fn);
        }
    }

    public void putDir(NamePath path) throws IOException {
        synchronized (methodLock) {
            checkState();
            // we currently navigate only in the current tree
            TreeNode node = getCurrentTree().getRoot().getFromTree(path);
            // An existing directory stays as it is; anything else at the path, a deleted directory
            // too, is removed and replaced by an empty directory.
            if (node instanceof TreeNodeDir && !node.isDeleted()) {
                node.setDeleted(false);
            } else {
                //first invalidate all blobs stored here (unset)
                // this marks and deletes all existing data
                remove(path);

                //finally set the actual entry into the tree
                setDirIntoMemoryTree(path, false, true);
            }
        }
    }

    /**
     * Provides a read only view onto the current tree.
     */
    public MergeTree getTree() throws IOException {
        // The destroyed check is done before taking the lock, unlike the other methods.
        checkState();
        synchronized (methodLock) {
            getCurrentTree();
            return currentReadOnly;
        }
    }

    /**
     * Takes the current stage changes and creates a new commit out of them (pure bookkeeping).
     * The situation is similar as with Git: the resulting commit points to the currently created
     * pack-file  and witten as such to the volume WAL.
     * <p>
     * With returning successfully, a commit is ensured to be committed and usable. After all that,
     * you may export this commit into Git or move it to a remote.
     *
     * @param parentCommits must be at least one, should be an unique one (no dupes, no homomorphism)
     *                      but this is not checked.
     */
    public NodeCommit commit(long timestamp, List<Hash> parentCommits, String message, @Nullable Hash additional1, @Nullable Hash additional2, OnCommitOption onCommit) throws IOException {
        synchronized (methodLock) {

            // create the commit
            NodeCommit.Commit commit = NodeCommit.Commit.create(timestamp, parentCommits, additional1, additional2, message);
            // The commit node is written into the stage volume before it is closed, so it ends up
            // in the pack files moved below.
            NodeCommit nodeCommit = getVolume().writeCommit(commit);
            // close all resources including the volume before moving the pack files
            destroy(false);

            // create new fanout primitive folders and move them to their correct location
            File dstRepositoryFolder = new File(repository.getFolder(), "packs");
            List<File> files = new ArrayList<>();
            // getVolume returns the already closed volume here because destroy(false) leaves
            // dstVolume set; it only lists the pack files.
            for (File srcFile : getVolume().getPacks()) {
                // Pack names are hex hashes, which is why each name is decoded back into a Hash
                // for the pack logger.
                File dstFile = getFanoutFile(dstRepositoryFolder, srcFile.getName());
                io.Files.move(srcFile, dstFile, io.Files.MoveOption.MoveOrDiscard);
                repository.getOptions().getPackLogger().addPack(new Hash(Base16.decode(srcFile.getName())), dstFile.length());
                files.add(dstFile);
            }

            // Listeners are told about the new pack locations only after all moves have finished.
            repository.notifyChanges(files);

            switch (onCommit) {
                case DiscardOnSuccess:
                    discard();
                    break;
                case Keep:
                    break;
                default:
                    // Only DiscardOnSuccess and Keep are defined; any other value is treated as a
                    // programming error.
                    throw new Panic();
            }

            return nodeCommit;
        }
    }

    /**
     * Takes the current stage changes and creates a new commit out of them (pure bookkeeping).
     * The situation is similar as with Git: the resulting commit points to the currently created
     * pack-file and writes the volume WAL.
     * <p>
     * With returning successfully, a commit is ensured to be committed and usable. After all that,
     * you may export this commit into Git or move it to a remote.
     *
     * @param parentCommits must be at least one, should be an unique one (no dupes, no homomorphism)
     *                      but this is not checked.
     */
    public NodeCommit commit(long timestamp, List<Hash> parentCommits, String message, MergeTree mergeTree, OnCommitOption onCommit) throws IOException {
        repository.getOptions().getProfiler().start(getClass(), "commit(long,List<Hash>,String,MergeTree,OnCommitOption)");
        try {
            synchronized (methodLock) {
                checkState();

                // create the commit
                NodeCommit nodeCommit;

                repository.getOptions().getProfiler().start(getClass(), "->destroy");
                try {

                    // Here the supplied merge tree writes itself into the stage volume, rather
                    // than a commit being built from parameters as in the other overload.
                    nodeCommit = mergeTree.commit(getVolume(), timestamp, parentCommits, message);
                    // The new commit is offered to the cache right away so it can be read without
                    // going back to the pack files.
                    repository.getOptions().getARC().offer(nodeCommit);

                    // close all resources including the volume before moving the pack files
                    destroy(false);
                } finally {
                    repository.getOptions().getProfiler().stop();
                }

                // create new fanout primitive folders and move them to their correct location
                repository.getOptions().getProfiler().start(getClass(), "->rename");
                List<File> files;
                try {

                    File dstRepositoryFolder = new File(repository.getFolder(), "packs");
                    files = new ArrayList<>();
                    for (File srcFile : getVolume().getPacks()) {
                        File dstFile = getFanoutFile(dstRepositoryFolder, srcFile.getName());
                        io.Files.move(srcFile, dstFile, io.Files.MoveOption.MoveOrDiscard);
                        repository.getOptions().getPackLogger().addPack(new Hash(Base16.decode(srcFile.getName())), dstFile.length());
                        files.add(dstFile);
                    }
                } finally {
                    repository.getOptions().getProfiler().stop();
                }
                repository.notifyChanges(files);

                switch (onCommit) {
                    case DiscardOnSuccess:
                        discard();
                        break;
                    case Keep:
                        break;
                    default:
                        throw new Panic();
                }

                return nodeCommit;
            }
        } finally {
            repository.getOptions().getProfiler().stop();
        }
    }

    /**
     * Splits a name into a two-character folder and the rest, e.g. "ab12ef" becomes
     * folder/ab/12ef; names shorter than two characters throw.
     */
    static File getFanoutFile(File folder, String name) {
        File dstDir = new File(folder, name.substring(0, 2));
        return new File(dstDir, name.substring(2));
    }

    /**
     * Save writes the current tree into the tree file and flushes the volume.
     */
    public void save() throws IOException {
        synchronized (methodLock) {
            checkState();
            // If the tree was never loaded there is nothing new to persist, and the volume is not
            // touched either.
            if (currentTree != null) {
                // The tree is written before the volume is flushed.
                Streams.writeFile(fileTree, os -> {
                    JSONObject json = getCurrentTree().toJson();
                    json.write(os);
                    return None.NIL;
                });
                getVolume().flush();
            }
        }
    }

    @Override
    public void destroy() {
        destroy(true);
    }

    private void destroy(boolean flush) {
        synchronized (methodLock) {
            // Repeated calls return at once, so destroy is idempotent after the flag is set.
            if (destroyed) {
                return;
            }

            try {
                try {
                    // Even when saving fails, the finally block still closes the volume; all
                    // errors are only logged, never thrown to the caller.
                    if (flush) {
                        save();
                    }
                } finally {
                    destroyed = true;
                    if (dstVolume != null) {
                        dstVolume.close();
                    }
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to destroy: ", e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Only logs; finalize neither saves nor closes anything.
            if (!destroyed) {
                LoggerFactory.getLogger(getClass()).warn("you should destroy the stage, otherwise you may notice data loss");
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Discard closes the volume and deletes the temporary folder.
     */
    public void discard() throws IOException {

        repository.getOptions().getProfiler().start(getClass(), "discard()");

        try {

            synchronized (methodLock) {
                // mark as destroyed and as dead
                destroyed = true;
                if (dstVolume != null) {
                    dstVolume.close();
                }

                // A plain delete only works on an empty folder; the fallback is needed when pack
                // or tree files are still inside.
                if (!allocator.getFolder().delete()) {
                    io.Files.delete(allocator.getFolder());
                }

                // Dropping all references lets the tree and the volume be garbage collected while
                // the stage object is still referenced.
                dstVolume = null;
                currentTree = null;
                currentReadOnly = null;
                unifiedReader = null;
            }
        } finally {
            repository.getOptions().getProfiler().stop();
        }
    }

    private void deletePhysically(@Nullable Hash hash) throws IOException {
        // Forks and attributes may be absent, so a null hash is skipped.
        if (hash == null) {
            return;
        }
        getVolume().deleteBlob(hash);
    }

    private TreeNodeDir ensureParent(NamePath path) throws IOException {
        return ensureParent(path, false, false);
    }

    /**
     * Walks every path element except the last and returns the directory that should hold it; for
     * a path of size 0 or 1 this is the root.
     */
    private TreeNodeDir ensureParent(NamePath path, boolean deleted, boolean modify) throws IOException {
        TreeNodeDir parent = getCurrentTree().getRoot();

        for (int i = 0, pathSize = path.size(); i < pathSize - 1; i++) {
            Name namePath = path.get(i);
            TreeNode child = parent.getChild(namePath);
            if (child == null) {
                TreeNodeDirEager eager = new TreeNodeDirEager(namePath);
                child = eager;
                parent.putEntry(child);
                // Directories created only to carry a delete marker are themselves marked deleted
                // and transient.
                if (deleted) {
                    eager.setDeleted(true);
                    eager.setState(State.TRANSIENT);
                }
            } else if (!(child instanceof TreeNodeDir)) {
                // A blob in the way of a directory is replaced by a new empty directory under the
                // same name.
                child = new TreeNodeDirEager(namePath);
                parent.putEntry(child);
            }

            // With modify set, every directory on the way is un-deleted, so a new entry never sits
            // below a deleted parent.
            if (modify) {
                child.setDeleted(false);
            }

            parent = ((TreeNodeDir) child);
        }

        return parent;
    }

    private TreeNodeBlob setBlobIntoMemoryTree(NamePath path, Hash hash) throws IOException {
        return setBlobIntoMemoryTree(path, hash, false, false);
    }

    private TreeNodeBlob setBlobIntoMemoryTree(NamePath path, Hash hash, boolean deleted, boolean modify) throws IOException {
        TreeNodeDir parent = ensureParent(path, deleted, modify);

        // A new blob entry starts without forks and attributes, and putEntry replaces any entry of
        // the same name.
        TreeNodeBlob blob = TreeNodeBlob.createBlob(path.getLast(), hash, null, null);

        parent.putEntry(blob);

        return blob;
    }

    private TreeNodeDir setDirIntoMemoryTree(NamePath path, boolean deleted, boolean modify) throws IOException {
        TreeNodeDir parent = ensureParent(path, deleted, modify);
        // Size 0 is the root itself, so no new directory is created and the root is returned.
        if (path.size() == 0) {
            return parent;
        }

        TreeNodeDir dir = new TreeNodeDirEager(path.getLast());

        parent.putEntry(dir);
        return dir;
    }

    private @Nullable TreeNode deleteFromMemoryTree(NamePath path) throws IOException {
        TreeNodeDir parent = getCurrentTree().getRoot();

        // Like ensureParent this walks all but the last element, but never creates directories for
        // a missing name unless it records a delete marker.
        for (int i = 0, pathSize = path.size(); i < pathSize - 1; i++) {
            Name namePath = path.get(i);
            TreeNode child = parent.getChild(namePath);
            if (child == null) {
                // simulate empty hash as delete marker for non existing child
                TreeNodeBlob blob = setBlobIntoMemoryTree(path, Hash.createEmpty(repository.getOptions()), true, false);
                blob.setDeleted(true);
                return null;
            }

            if (child instanceof TreeNodeDir) {
                parent = (TreeNodeDir) child;
            } else if (child instanceof TreeNodeBlob && child.isDeleted()) {
                // remove the delete marked blob and create a dir instead
                parent.remove(child.getName());
                child = new TreeNodeDirEager(namePath);
                parent.putEntry(child);
                child.setDeleted(true);
                parent = (TreeNodeDir) child;
            } else {
                // A live blob in the middle of the path means the path cannot exist below it.
                throw new NodeNotFoundException("the path does not exist: " + path + " -> [" + i + "](" + namePath + ") is not a directory");
            }
        }

        TreeNode child = parent.getChild(path.getLast());
        if (child == null) {
            // simulate empty hash as delete marker for non existing blob
            TreeNodeBlob blob = setBlobIntoMemoryTree(path, Hash.createEmpty(repository.getOptions()), true, false);
            blob.setDeleted(true);
            return blob;
        }

        // The existing node is marked deleted in place rather than removed, and the node itself is
        // returned so its data can be deleted.
        parent.markDeleted(path.getLast(), true);
        return child;
    }

    public interface VolumeAllocator {
        VolumeLocal allocate() throws IOException;

        File getFolder();

        /**
         * True means no volume exists yet for reading, so getUnifiedReader uses the repository
         * reader alone.
         */
        boolean isEmpty();
    }

    /**
     * OnCommit specifies what a stage shall do, if a commit was successful.
     */
    public enum OnCommitOption {
        /**
         * Destroy the stage including the temporary files and dirs.
         */
        DiscardOnSuccess,
        /**
         * Keeps the stage open with all temporary files and dirs.
         */
        Keep

    }
}
