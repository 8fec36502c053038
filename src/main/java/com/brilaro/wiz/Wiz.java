package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.CorruptedMasterIndexException;
import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.exception.RepositoryLockedException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.fsck.NodeWalker;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.pack.MasterIndex;
import com.brilaro.wiz.pack.OpenPackFileCache;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackVolumeSingle;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.VolumeLocal;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizPackContext;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.Tree;

import de.brilaro.core.json.JSONObject;

import io.Base16;
import io.Files;
import io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.Channel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.ExceptionalFunction;
import std.Panic;
import std.RefObject;
import std.concurrent.Progress;

/**
 * A Wiz is a repository folder with the following structure:
 * <ul>
 * <li>{@code /refs/heads} - the heads, each pointing to the last commit of a history of commits, e.g. "master".</li>
 * <li>{@code /refs/lists} - the (deprecated) tag lists, which can hold more than one tag.</li>
 * <li>{@code /refs/tags} - the tags, each pointing to a hash with a description.</li>
 * <li>{@code /packs} - the pack files, which are indexed by the master index {@code wiz.idx} in the root folder.</li>
 * <li>{@code /stages} and {@code /tmp} - the stages and temporary files.</li>
 * </ul>
 */
public final class Wiz implements Destroyable {
    static {
        Runtime.getRuntime().addShutdownHook(new Thread("wizShutdownHook") {
            @Override
            public void run() {
                // The pool is copied first because forceClose removes entries from sRepositoryPool
                // while the loop runs. Iterating the live map would throw a
                // ConcurrentModificationException.
                synchronized (sRepositoryPool) {
                    Collection<PooledWizRepository> wizs = new ArrayList<>(sRepositoryPool.values());

                    for (PooledWizRepository wiz : wizs) {
                        try {
                            LoggerFactory.getLogger(getClass()).warn("closing still opened wiz repository at {}", wiz.getFolder());
                            // forceClose ignores the open count, so every repository still open at
                            // JVM exit is closed and its lock file released.
                            wiz.forceClose();
                        } catch (IOException e) {
                            LoggerFactory.getLogger(getClass()).warn("failed to close pooled wiz: ", e);
                        }

                    }
                }
            }
        });
    }

    class MyWizPackContext implements WizPackContext {
        @Nullable
        private final Progress<Float> progress;
        private final boolean allowAdd;
        /**
         * The list of pack files which have been added by this context.
         */
        private final List<File> addedPacks;

        MyWizPackContext(@Nullable Progress<Float> progress, boolean allowAdd) {
            this.progress = progress;
            this.allowAdd = allowAdd;
            addedPacks = new ArrayList<>();
        }

        @Override
        public List<WizPackFile> getPacks() {
            List<File> files = Files.listRecursive(packs);
            // ignore empty and hidden files
            Map<String, File> filenames = new TreeMap<>();
            for (File f : files) {
                // Zero-length files are skipped, as are dot files and directories.
                if (!f.isFile() || f.length() == 0L || f.getName().startsWith(".")) {
                    continue;
                }

                //try to generate a name which is based on the parents like 52/3e55434.pack ==> 523e55434.pack
                String name = f.getName();
                File next = f;
                // The loop assumes every file lies below packs. A file outside it would reach a
                // null parent.
                while (!next.getParentFile().equals(packs)) {
                    next = next.getParentFile();
                    name = next.getName() + name;
                }
                filenames.put(name, f);
            }

            List<WizPackFile> result = new ArrayList<>();
            for (Map.Entry<String, File> p : filenames.entrySet()) {
                result.add(new WizPackFile(p.getKey(), p.getValue().length()));
            }
            return result;
        }

        @Override
        public NodeWizMeta.WizMeta getWizMeta() throws IOException {
            return NodeWizMeta.WizMeta.create(Wiz.this);
        }

        @Override
        public void addPack(String id, InputStream in) throws PullException {
            // Only pull creates contexts that may add packs. Push, status and listing pass false,
            // so a remote can never write into them.
            if (!allowAdd) {
                throw new PullException("adding not allowed");
            }
            File file;
            file = Repack.getFanoutFile(packs, id);

            try {
                Files.mkdirs(file.getParentFile());
                // The pack is written through the tmp folder with the flag set to true, so a
                // failed transfer does not leave a partial file at the fanout path.
                Streams.writeFile(file, tmp, true, out -> Streams.transfer(in, out));
                options.getPackLogger().addPack(new Hash(Base16.decode(id)), file.length());
            } catch (IOException e) {
                throw new PullException("failed to add Pack file to " + file, e);
            }

            // The file is recorded only after a successful write. pull uses this list to update
            // the index incrementally.
            addedPacks.add(file);
        }

        @Override
        public <R> R getPack(String id, ExceptionalFunction<R, InputStream, ? extends IOException> f) throws IOException {
            File file = Repack.getFanoutFile(packs, id);
            try (FileInputStream in = new FileInputStream(file)) {
                return f.apply(in);
            }
        }

        private PackFileReader openPack(String id) throws IOException {
            File file = Repack.getFanoutFile(packs, id);
            return PackFileReader.open(options, file);
        }

        List<File> getAddedPacks() {
            return addedPacks;
        }

        @Override
        public Options getOptions() {
            return Wiz.this.getOptions();
        }

        @Override
        public void publishProgress(float progress) {
            Progress<Float> p = this.progress;
            if (p != null) {
                p.publishProgress(progress);
            }
        }
    }


    public final class WizReader implements NodeReader {


        private final NodeReader internalNodeReader = new NodeReader() {
            @Nullable
            @Override
            public NodeType getType(Hash hash) throws IOException {
                return WizReader.this.getType(hash);
            }

            @Nullable
            @Override
            public Node readNode(Hash hash) throws IOException {
                MasterIndex.FPackEntry fPackEntry;
                try {
                    // On a corrupted index, the index is rebuilt under the big lock and the lookup
                    // is retried. If the rebuilt index still throws, the recursion keeps going
                    // without a limit.
                    fPackEntry = masterIndex.get(hash);
                } catch (CorruptedMasterIndexException e) {
                    LoggerFactory.getLogger(getClass()).error("detected master index corruption: ", e);
                    synchronized (lock) {
                        // rebuildIndex also takes the write lock of the pack cache, so the rebuild
                        // waits for pending pack reads.
                        rebuildIndex();
                    }

                    //do a recursion
                    return readNode(hash);
                }
                if (fPackEntry == null) {
                    return null;
                }
                String fname = fPackEntry.getPack().getName();
                return openPackFileCache.readFromPackFile(fname, hash);
            }

            @Nullable
            @Override
            public StatNode readStat(Hash hash, @Nullable StatNode n) throws IOException {
                MasterIndex.FPackEntry fPackEntry;
                try {
                    fPackEntry = masterIndex.get(hash);
                } catch (CorruptedMasterIndexException e) {
                    LoggerFactory.getLogger(getClass()).error("detected master index corruption: ", e);
                    synchronized (lock) {
                        rebuildIndex();
                    }

                    //do a recursion
                    return readStat(hash, n);
                }

                if (fPackEntry == null) {
                    return null;
                }

                String f = fPackEntry.getPack().getName();
                return openPackFileCache.readFromPackFile(f, hash, n);
            }

            @Nullable
            @Override
            public RawNode readRaw(Hash hash, @Nullable RawNode n) throws IOException {
                MasterIndex.FPackEntry fPackEntry;
                try {
                    fPackEntry = masterIndex.get(hash);
                } catch (CorruptedMasterIndexException e) {
                    LoggerFactory.getLogger(getClass()).error("detected master index corruption: ", e);
                    synchronized (lock) {
                        rebuildIndex();
                    }

                    //do a recursion
                    return readRaw(hash, n);
                }

                if (fPackEntry == null) {
                    return null;
                }
                String f = fPackEntry.getPack().getName();
                return openPackFileCache.readFromPackFile(f, hash, n);
            }

        };

        @Nullable
        public NodeCommit.Commit getCommit(Hash hash) throws IOException, WrongNodeTypeException {
            Node n = readNode(hash);
            if (n == null) {
                return null;
            }

            if (n instanceof NodeCommit) {
                return ((NodeCommit) n).getCommit();
            }
            throw new WrongNodeTypeException(NodeType.Commit, n.getType());
        }

        @Nullable
        public Tree getTree(Hash hash) throws IOException, WrongNodeTypeException {
            Node n = readNode(hash);
            if (n == null) {
                return null;
            }

            if (n instanceof NodeTree) {
                return ((NodeTree) n).getTree();
            }
            throw new WrongNodeTypeException(NodeType.Tree, n.getType());
        }

        public <R> BlobWriter.StreamInfo<R> readStream(Hash hash, ExceptionalFunction<R, InputStream, IOException> f) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
            return new BlobReader(options, this).readStream(hash, f);
        }

        @Nullable
        public Long getBlobSize(Hash hash) throws IOException, WrongNodeTypeException {
            Node node = readNode(hash);
            if (node == null) {
                return null;
            }
            if (node instanceof NodeBlob) {
                return ((NodeBlob) node).getStreamSize();
            }
            throw new WrongNodeTypeException(NodeType.Blob, node.getType());
        }


        @Nullable
        @Override
        public NodeType getType(Hash hash) throws IOException {
            MasterIndex.FPackEntry fPackEntry;
            try {
                fPackEntry = masterIndex.get(hash);
            } catch (CorruptedMasterIndexException e) {
                LoggerFactory.getLogger(getClass()).error("detected master index corruption: ", e);
                synchronized (lock) {
                    rebuildIndex();
                }

                //do a recursion
                return getType(hash);
            }
            if (fPackEntry == null) {
                return null;
            }
            return fPackEntry.getEntry().getType();
        }

        @Nullable
        @Override
        public Node readNode(Hash hash) throws IOException {
            // Whole nodes go through the ARC cache, which calls internalNodeReader only on a miss.
            // Stat and raw reads skip the cache because they fill a caller-supplied node.
            return options.getARC().getNode(hash, internalNodeReader);
        }

        @Nullable
        @Override
        public StatNode readStat(Hash hash, @Nullable StatNode n) throws IOException {
            return internalNodeReader.readStat(hash, n);
        }

        @Nullable
        @Override
        public RawNode readRaw(Hash hash, @Nullable RawNode n) throws IOException {
            return internalNodeReader.readRaw(hash, n);
        }
    }

    public final class WizStages {

        public List<String> getStageNames() throws IOException {
            List<File> children = Files.listChildren(folderStages);
            List<String> result = new ArrayList<>(children.size());
            for (File f : children) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    result.add(f.getName());
                }
            }

            return result;
        }

        public Stage open(String name) throws IOException {
            File folder = new File(folderStages, name);
            if (!folder.isDirectory()) {
                throw new FileNotFoundException("stage does not exist: " + name);
            }

            PackVolumeSingle packVolumeSingle = new PackVolumeSingle(options, getReader(), folder);

            return Stage.open(Wiz.this, new Stage.VolumeAllocator() {
                @Override
                public VolumeLocal allocate() throws IOException {
                    return packVolumeSingle;
                }

                @Override
                public File getFolder() {
                    return folder;
                }

                @Override
                public boolean isEmpty() {
                    // A named stage folder already exists, so it is never reported as empty.
                    return false;
                }


            });
        }

        public Stage create(String name) throws IOException {
            File folder = new File(folderStages, name);
            if (folder.exists()) {
                // Names must be new. Use open to reattach an existing stage folder.
                throw new IOException("stage " + name + " already exists");
            }
            Files.mkdirs(folder);
            return open(name);
        }

        /**
         * Creates a stage with a random name. With light weight stage reads enabled, its volume is only
         * allocated on demand.
         */
        public Stage create() throws IOException {
            if (options.isLightWeightStageRead()) {
                return Stage.open(Wiz.this, new Stage.VolumeAllocator() {
                    private final File folder = new File(folderStages, UUID.randomUUID().toString());

                    @Override
                    public VolumeLocal allocate() throws IOException {
                        return new PackVolumeSingle(options, getReader(), folder);
                    }

                    @Override
                    public File getFolder() {
                        return folder;
                    }

                    @Override
                    public boolean isEmpty() {
                        // A lightweight stage reports empty and creates its PackVolumeSingle only
                        // when allocate is called, so the UUID folder may never appear on disk.
                        return true;
                    }
                });
            } else {
                return create(UUID.randomUUID().toString());
            }
        }

    }

    /**
     * Keyed by the File as given, not by its canonical path. Two different spellings of one folder
     * get separate entries, and the second one fails on the file lock.
     */
    private static final Map<File, PooledWizRepository> sRepositoryPool = new TreeMap<>();

    private boolean closed = true;

    /**
     * The options for this wiz.
     */
    private final Options options;

    /**
     * The root folder of this wiz.
     */
    private final File root;

    /**
     * The big wiz lock object.
     */
    private final Object lock;

    /**
     * The folder of all references.
     */
    private final File refs;
    /**
     * The folder of all pack files.
     **/
    private final File packs;

    /**
     * The folder for temporary files.
     */
    private final File tmp;
    /**
     * The folder of all stages.
     */
    private final File folderStages;

    /**
     * The folder of all heads.
     */
    private final File heads;
    /**
     * The folder of all tags.
     */
    private final File folderTags;

    /**
     * The folder of all tag lists.
     */
    private final File tagLists;

    /**
     * The master index file.
     */
    private final File fileMasterIndex;


    private final RepositoryLock repositoryLock;

    private final MasterIndex masterIndex;

    private final WizStages wizStages;
    private final WizReader wizReader;


    private final Map<String, Head> headCache;
    private final OpenPackFileCache openPackFileCache;

    /**
     * Creates the folder structure, locks the repository and opens the master index.
     */
    private Wiz(Options options, File root) throws IOException, RepositoryLockedException {
        this.options = options;
        this.root = root;
        this.lock = new Object();
        this.refs = new File(this.root, "refs");
        this.packs = new File(this.root, "packs");
        this.tmp = new File(this.root, "tmp");
        this.folderStages = new File(this.root, "stages");
        this.heads = new File(this.refs, "heads");
        this.folderTags = new File(this.refs, "tags");
        this.tagLists = new File(this.refs, "lists");
        this.fileMasterIndex = new File(root, "wiz.idx");


        Files.mkdirs(heads);
        Files.mkdirs(folderTags);
        Files.mkdirs(packs);
        Files.mkdirs(tagLists);
        Files.mkdirs(folderStages);
        Files.mkdirs(tmp);

        // Locking comes after the folders are created because the lock file lives inside root. It
        // comes before the master index is opened, so the index is never touched without the lock.
        repositoryLock = RepositoryLock.create(root);
        repositoryLock.lock();

        try {
            masterIndex = MasterIndex.open(options, fileMasterIndex, packs);
        } catch (IOException | RuntimeException | Error e) {
            repositoryLock.unlock();
            throw e;
        }
        // closed is set only after the lock and index succeed. If the constructor throws, finalize
        // stays silent because closed is still true.
        closed = false;
        wizStages = new WizStages();
        wizReader = new WizReader();

        headCache = new TreeMap<>();
        openPackFileCache = new OpenPackFileCache(root, options);
        //always replace the pack logger
        options.setPackLogger(options.getPackLoggerFactory().createLogger(new File(root, "pack.log")));
    }

    /*
     || S t a t i c
     */

    /**
     * Force closes the pooled repository of the given folder, if there is one.
     */
    public static void forceClose(File root) throws IOException {
        synchronized (sRepositoryPool) {
            PooledWizRepository wizPool = sRepositoryPool.get(root);
            if (wizPool != null) {
                wizPool.forceClose();
            }
        }

    }

    /**
     * Opens the given wiz folder or creates a new one.
     *
     * @param options default options to apply
     * @param root    the repository folder
     * @return the wiz, never null.
     */
    public static Wiz createOrOpen(Options options, File root) throws IOException {
        if (options.isRepositoryPooling()) {
            synchronized (sRepositoryPool) {
                PooledWizRepository item = sRepositoryPool.get(root);
                if (item == null) {
                    // The constructor takes the file lock. It runs while the pool monitor is held,
                    // so two threads cannot both try to lock the same folder.
                    Wiz wiz = new Wiz(options, root);
                    item = new PooledWizRepository(wiz);
                    sRepositoryPool.put(root, item);
                }

                Wiz wiz = item.getWiz();
                // The pooled Wiz has already been collected, so its entry is forced out of the
                // pool and the call starts again, this time creating a new instance.
                if (wiz == null) {
                    item.forceClose();
                    return createOrOpen(options, root);
                }
                // Every caller, including the one that just created the entry, increments the
                // count. The first close therefore has to be matched by this open, or the
                // repository would close while still in use.
                item.open(); // each open must be balanced by a close
                return wiz;
            }
        } else {
            return new Wiz(options, root);
        }
    }

    public static Wiz createOrOpen(File root) throws IOException {
        return createOrOpen(Options.OptionsBuilder.createDefaultV1().create(), root);
    }

    /*
     || P u b l i c
     */
    public Options getOptions() {
        return options;
    }

    public void pull(String myHeadName, RemotePackRepository repo, MergeStrategy strategy, boolean wait, @Nullable Progress<Float> progress) throws PullException, LockException {
        synchronized (lock) {
            repo.lock(wait);
            try {
                MyWizPackContext c = new MyWizPackContext(progress, true);

                //how many data do we already have locally
                List<WizPackFile> beforeSize = getPackFiles();

                NodeWizMeta.WizMeta meta = repo.pullPacks(c);
                if (meta == null) {
                    // A null meta means the remote had nothing to hand over, so the index and the
                    // heads are left unchanged.
                    return; //nothing to do
                }
                try {
                    if (options.isMasterIndexInMemoryRebuild()) {
                        //check the bytes we added
                        long countBeforeBytes = 0L;
                        long countAfterBytes = 0L;
                        for (WizPackFile f : beforeSize) {
                            countBeforeBytes += f.getSize();
                        }

                        for (WizPackFile wizPackFile : c.getPacks()) {
                            countAfterBytes += wizPackFile.getSize();
                        }

                        //if bytes have been added, we do a full rebuild
                        if (countAfterBytes > countBeforeBytes) {
                            rebuildIndex();
                        } else {
                            // we simply add the actual pack files, without removing the links.
                            notifyChanges(c.getAddedPacks());
                        }
                    } else {
                        //notifyChanges even if it may cause some dead links
                        notifyChanges(c.getAddedPacks());
                    }
                } catch (IOException e) {
                    throw new PullException("failed to update master index", e);
                }


                switch (strategy) {
                    case HARD_RESET:
                        try {
                            Archive.deployMetaData(getOptions(), root, meta, myHeadName);
                        } catch (IOException e) {
                            throw new PullException("failed to deploy meta using local hard reset", e);
                        }
                        break;
                    case AUTO_MERGE_OVERWRITE:
                        try {
                            List<RemoteStatus> remoteStatusList = getRemoteStatus(repo, wait);
                            RemoteStatus status = getStatusForBranch(remoteStatusList, myHeadName);
                            if (status == null) {
                                LoggerFactory.getLogger(getClass()).warn("cannot pull missing branch {}", myHeadName);
                                return;
                            }
                            // if there are no local commits, we can safely apply a hard reset
                            if (status.getAhead().isEmpty()) {
                                try {
                                    Archive.deployMetaData(getOptions(), root, meta, myHeadName);
                                } catch (IOException e) {
                                    throw new PullException("failed to deploy meta using local hard reset", e);
                                }
                            } else {
                                //merge remotely tags and local tags
                                List<Tag> tags = mergeTags(meta.getTags());

                                List<TagList> tagLists = mergeTagLists(meta);

                                // automerge local commits with the remote head
                                Head mergedHead = automergeCommits(repo, wait);

                                // set new meta data comprising all heads, tags and taglists
                                List<Head> heads = new ArrayList<>();
                                for (Head h : meta.getHeads()) {
                                    if (h != null) {
                                        heads.add(mergedHead != null && mergedHead.getName().equals(h.getName()) ? mergedHead : h);
                                    }
                                }

                                Archive.deployMetaData(getOptions(), root, NodeWizMeta.WizMeta.create(heads, tagLists, tags));

                            }

                        } catch (IOException e) {
                            throw new PullException("failed to deploy meta using AUTO_MERGE_OVERWRITE", e);
                        }
                        break;
                    default:
                        throw new Panic("currently only pull + HARD_RESET or AUTO_MERGE_OVERWRITE is supported");
                }

            } finally {
                // The remote lock is released in finally, even on return or throw. The nested
                // getRemoteStatus call takes it again, so repo.lock must allow that.
                headCache.clear();
                repo.unlock();
            }
        }
    }

    @Nullable
    private RemoteStatus getStatusForBranch(List<RemoteStatus> remoteStatusList, String headName) {
        for (RemoteStatus remoteStatus : remoteStatusList) {
            if (remoteStatus.getBranch().equals(headName)) {
                return remoteStatus;
            }
        }

        return null;
    }

    /**
     * Takes the first remote status and, if its local head and the remote head of its branch differ, commits
     * a merge commit with both commits as parents, sets the branch head to it and tags it as a remote merge.
     *
     * @param wait true, to wait for the lock of the remote repository
     * @return the head of the branch if it is identical to the remote or has been merged, otherwise null
     * @throws IOException if any error has occurred, the stage is discarded
     */
    @Nullable
    private Head automergeCommits(RemotePackRepository repo, boolean wait) throws IOException {
        List<RemoteStatus> remoteStatusList = null;
        try {
            remoteStatusList = getRemoteStatus(repo, wait);
        } catch (PullException e) {
            // wrap
            throw new IOException(e);
        }
        if (remoteStatusList == null || remoteStatusList.size() <= 0) {
            return null;
        }

        // Only the first status is merged. Callers rely on the order returned by getRemoteStatus.
        RemoteStatus rs = remoteStatusList.get(0);


        NodeCommit localNewCommitNode;
        if (rs.getLocalHead() == null) {
            localNewCommitNode = null;
        } else {
            // first, we use the local currently existing commit
            localNewCommitNode = rs.getLocalHead();
        }

        Stage stage = getStages().create();

        try {
            long unixTimeMs = System.currentTimeMillis();

            LoggerFactory.getLogger(getClass()).warn("TODO: fixme automerge RELATIONAL");
            // A missing local head merges an empty tree. Otherwise the tree of the local head
            // commit is loaded in hierarchical form only.
            MergeTree mergeTree = localNewCommitNode == null ? MergeTree.createEmpty() : MergeTree.load(getReader(), localNewCommitNode.getCommit(), NodeCommit.TreeKind.HIERARCHICAL);


            Head etchedRemoteHead = null;

            if (rs.getRemoteWizMeta() != null && rs.getLocalHead() != null) {
                for (Head rhead : rs.getRemoteWizMeta().getHeads()) {
                    if (rhead.getName().equals(rs.getBranch())) {
                        etchedRemoteHead = rhead;

                        break;
                    }
                }

                // if local and remote already point to the same commit, there is nothing to merge
                if (etchedRemoteHead != null && rs.getLocalHead().getHash().equals(etchedRemoteHead.getCommit())) {
                    LoggerFactory.getLogger(getClass()).info("remote and local head are identical, nothing to do");
                    return getHead(rs.getBranch());

                }
            }


            if (localNewCommitNode != null && etchedRemoteHead != null && !etchedRemoteHead.getCommit().equals(localNewCommitNode.getHash())) {
                List<Hash> parents = new ArrayList<>(2);
                parents.add(localNewCommitNode.getHash());
                parents.add(etchedRemoteHead.getCommit());

                // The merge commit is stamped one millisecond after unixTimeMs.
                // createRemoteMergeTag receives the unshifted time.
                NodeCommit mergedMasterCommit = stage.commit(unixTimeMs + 1, parents, "Merge branch '" + rs.getBranch() + "'", mergeTree, Stage.OnCommitOption.DiscardOnSuccess);

                // The head is set before the tag, so a failure while tagging still leaves the
                // branch pointing at the merge commit.
                setHead(rs.getBranch(), mergedMasterCommit.getHash());

                // create a remote merge tag for the merge commit
                createRemoteMergeTag(unixTimeMs, mergedMasterCommit);

                return getHead(rs.getBranch());


            }


        } catch (IOException | RuntimeException | Error e) {
            // ensure that we let nothing in a broken state
            stage.discard();

            throw e;
        } catch (Exception e) {
            // ensure that we let nothing in a broken state
            stage.discard();

            throw new IOException(e);
        }

        return null;
    }

    /*
     * Creates a new tag with the name REMOTE_MERGE_<hash> and a desc with a json representing
     * some meta data context
     */
    private void createRemoteMergeTag(long time, NodeCommit associatedCommit) throws IOException {
        // The name embeds the hash of the merge commit, so each merge gets its own tag. A second
        // merge onto the same commit overwrites it.
        String tagname = "REMOTE_MERGE_" + associatedCommit.getHash();

        JSONObject obj = new JSONObject();
        obj.put("time", time);
        obj.put("type", "RemoteMerge");

        JSONObject macroDesc = new JSONObject();
        JSONObject metaDesc = new JSONObject();

        // The resulting desc is {"time":…, "type":"RemoteMerge",
        // "desc":{"desc":{"type":"RemoteMerge"}}}.
        macroDesc.put("desc", metaDesc);
        metaDesc.put("type", "RemoteMerge");

        obj.put("desc", macroDesc);

        String desc = obj.toString();


        if (!tagname.isEmpty()) {
            setTag(tagname, associatedCommit.getHash(), desc);
        }
    }

    /**
     * Returns the lock which guards the operations of this wiz. Use at own risk.
     */
    public Object getBigWizLock() {
        return lock;
    }

    public void push(String branchName, RemotePackRepository repo, boolean wait, MergeStrategy strategy, @Nullable Progress<Float> progress) throws PushException, LockException {
        synchronized (lock) {
            repo.lock(wait);
            try {

                MyWizPackContext c = new MyWizPackContext(progress, false);
                // The push context may not add packs. Packs only flow from local to remote here.
                NodeWizMeta.WizMeta meta = repo.pushPacks(c);

                switch (strategy) {

                    case HARD_RESET:
                        try {
                            repo.setWizMeta(c, NodeWizMeta.WizMeta.create(this));
                            List<String> heads = getHeads();
                            for (String head : heads) {
                                repo.setCommits(c, head, getCommits(head));
                            }
                        } catch (IOException e) {
                            throw new PushException("failed to hard reset remote", e);
                        }
                        break;
                    case AUTO_MERGE_OVERWRITE:
                        try {
                            List<RemoteStatus> remoteStatusList = getRemoteStatus(repo, wait);
                            RemoteStatus status = getStatusForBranch(remoteStatusList, branchName);
                            if (status == null) {
                                LoggerFactory.getLogger(getClass()).warn("cannot pull missing branch {}", branchName);
                                return;
                            }
                            // if nothing is behind, we can safely overwrite the remote
                            if (status.getBehind().isEmpty()) {
                                repo.setWizMeta(c, NodeWizMeta.WizMeta.create(this));
                                List<String> heads = getHeads();
                                for (String head : heads) {
                                    repo.setCommits(c, head, getCommits(head));
                                }
                            } else {
                                //merge remotely tags and local tags
                                List<Tag> tags = meta != null ? mergeTags(meta.getTags()) : mergeTags(null);

                                List<TagList> tagLists = mergeTagLists(meta);


                                // automerge local commits with the remote head
                                automergeCommits(repo, wait);

                                // push the packs created by the merge
                                repo.pushPacks(c);

                                // set new meta data comprising all heads, tags and taglists
                                List<Head> heads = new ArrayList<>();
                                List<String> headNames = getHeads();
                                for (String h : headNames) {
                                    Head head = getHead(h);
                                    if (head != null) {
                                        heads.add(head);
                                    }
                                }

                                // The heads are read after the merge, so the remote receives the
                                // local merge commit.
                                repo.setWizMeta(c, NodeWizMeta.WizMeta.create(heads, tagLists, tags));

                                for (Head head : heads) {
                                    repo.setCommits(c, head.getName(), getCommits(head.getName()));
                                }


                            }

                        } catch (IOException e) {
                            throw new PushException("failed to deploy meta using AUTO_MERGE_OVERWRITE", e);
                        }
                        break;
                    default:
                        throw new Panic("currently only push + HARD_RESET or AUTO_MERGE_OVERWRITE is supported");
                }
            } finally {
                repo.unlock();
            }
        }
    }

    private List<TagList> mergeTagLists(NodeWizMeta.WizMeta meta) throws IOException {
        List<TagList> mergedTagLists = new ArrayList<>();
        // sooooo inefficient
        List<TagList> removeThese = new ArrayList<>();

        for (String listName : getTagLists()) {
            TagList localList = getTagList(listName);
            boolean found = false;
            if (meta != null) {
                for (TagList remoteTaglist : meta.getTagLists()) {

                    if (localList != null && localList.equalsByName(remoteTaglist)) {

                        // merge the tags of lists with the same name
                        List<Tag> mergedTags = mergeTags(remoteTaglist.getTags());
                        mergedTagLists.add(new TagList(remoteTaglist.getName(), remoteTaglist.getMessage(), mergedTags));

                        removeThese.add(remoteTaglist);

                        found = true;
                    }
                }

            }
            if (!found) {
                //its unique
                mergedTagLists.add(localList);
            }
        }
        List<TagList> tagLists = new ArrayList<>();
        if (meta != null) {
            tagLists.addAll(meta.getTagLists());
        }
        tagLists.addAll(mergedTagLists);
        tagLists.removeAll(removeThese);
        return tagLists;
    }

    private List<Tag> mergeTags(List<Tag> remoteTags) throws IOException {
        List<Tag> mergedTags = new ArrayList<>();
        // sooooo inefficient...
        List<Tag> removeThese = new ArrayList<>();


        for (String tag : getTags()) {
            Tag localTag = getTag(tag);
            if (remoteTags != null) {
                for (Tag rtag : remoteTags) {
                    if (!(localTag != null && localTag.equalsByName(rtag))) {
                        continue;
                    }
                    removeThese.add(rtag);
                }
            }
            mergedTags.add(localTag);
        }
        List<Tag> tags = new ArrayList<>();
        if (remoteTags != null) {
            tags.addAll(remoteTags);
        }
        tags.addAll(mergedTags);
        tags.removeAll(removeThese);
        return tags;
    }

    /**
     * Compares the heads of the remote repository with the local heads.
     *
     * @param repo the remote repository
     * @param wait if true you will wait until a lock has been acquired or otherwise a {@link LockException} will be thrown
     *             if the lock cannot be acquired.
     * @return a status per remote head, or a status for "master" if the remote has no heads
     * @throws PullException if reading fails
     */
    public List<RemoteStatus> getRemoteStatus(RemotePackRepository repo, boolean wait) throws PullException, LockException {
        synchronized (lock) {
            repo.lock(wait);
            try {
                NodeWizMeta.WizMeta remoteMeta;
                List<RemoteStatus> stats = new ArrayList<>();

                MyWizPackContext context = new MyWizPackContext(null, false);


                remoteMeta = repo.getWizMeta(context);
                if (remoteMeta == null) {
                    LoggerFactory.getLogger(getClass()).info("the repository has no wizMeta, expecting at least master in local...");
                    // compare against an empty remote state
                    remoteMeta = NodeWizMeta.WizMeta.create(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                }
                List<WizPackFile> remotePacks = repo.getPacks();
                List<WizPackFile> localPacks = context.getPacks();


                List<NodeCommit> commits;
                for (Head head : remoteMeta.getHeads()) {
                    commits = repo.getCommits(context, head.getName());
                    Head locHead = getHead(head.getName());
                    // The cast assumes a head always points at a commit node. A missing node
                    // yields null.
                    NodeCommit locHeadCommit = locHead != null ? (NodeCommit) getReader().readNode(locHead.getCommit()) : null;
                    stats.add(new RemoteStatus(head.getName(), remoteMeta, commits, locHeadCommit, getCommits(head.getName()), localPacks, remotePacks));

                }

                // With no remote heads, a single status is still produced for "master", so callers
                // always find at least one entry.
                if (remoteMeta.getHeads().isEmpty()) {
                    // remote has no heads, so compare the local master
                    NodeCommit locHead = getHead("master") != null ? (NodeCommit) getReader().readNode(getHead("master").getCommit()) : null;
                    stats.add(new RemoteStatus("master", remoteMeta, new ArrayList<>(), locHead, getCommits("master"), localPacks, remotePacks));
                }

                return stats;
            } catch (IOException e) {
                throw new PullException(e);
            } finally {
                repo.unlock();
            }

        }
    }

    /**
     * Adds the entries of the given pack files to the master index. If one of the files does not exist,
     * the whole index is rebuilt instead.
     *
     * @param files the pack files (not modified)
     * @throws IOException if any error occurs
     */
    public void notifyChanges(List<File> files) throws IOException {
        options.getProfiler().start(getClass(),"notifyChanges(List<File>)");
        try {
            synchronized (lock) {
                masterIndex.startModification();
                for (File file : files) {
                    // a missing pack file cannot be added, so rebuild the whole index
                    if (!file.isFile()) {
                        // A missing file triggers a full rebuild and returns. The rebuild happens
                        // while modification is still started, and stopModification is skipped for
                        // that path.
                        rebuildIndex();
                        return;
                    } else {
                        addIndex(file, false);
                    }
                }

                masterIndex.stopModification();
            }
        } finally {
            options.getProfiler().stop();
        }
    }

    private void addIndex(File file, boolean replace) throws IOException {
        try {
            MasterIndex.FPack src = MasterIndex.FPack.create(root, file);
            PackFileReader r = PackFileReader.open(options, file);
            try {
                r.forEach(entry -> {
                    // With replace false, the call to put decides how an entry whose hash is
                    // already indexed is handled.
                    masterIndex.put(src, entry, replace);
                    return VisitResult.Continue;
                });
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IOException("failed to addIndex " + file, e);
        }
    }

    public void forEach(ExceptionalFunction<VisitResult, Node, IOException> visitor) throws IOException {

        synchronized (lock) {
            MyWizPackContext myPackContext = new MyWizPackContext(null, false);
            RefObject<VisitResult> lastResult = new RefObject<>();
            List<WizPackFile> packFiles = getPackFiles();
            for (WizPackFile packFile : packFiles) {

                PackFileReader pack = myPackContext.openPack(packFile.getId());
                try {
                    pack.forEach((wizPackEntry -> {
                        VisitResult visitResult = visitor.apply(pack.readNode(wizPackEntry.getHash()));
                        lastResult.set(visitResult);
                        return visitResult;
                    }));
                } finally {
                    pack.close();
                }
                // The result of the last visited node decides the outer break. A Terminate from
                // the visitor ends the pack loop as well as the pack itself.
                if (lastResult.get() == VisitResult.Terminate)
                    break;
            }
        }
    }


    /**
     * Rebuilds the master index from all pack files.
     *
     * @throws IOException
     */
    public void rebuildIndex() throws IOException {
        rebuildIndex(null);
    }

    public void rebuildIndex(@Nullable Progress<Float> progress) throws IOException {
        //we do not allow a rebuild while anyone else reads or writes a pack file
        openPackFileCache.lockWrite();
        try {
            //make it clean
            openPackFileCache.evict();
            masterIndex.rebuild(packs, progress);
        } finally {
            openPackFileCache.unlockWrite();
        }
    }

    /**
     * Counts the number of pack files inside this wiz, the total size of all nodes, the size of the reachable
     * nodes and the size of the unreachable nodes (space to be reclaimed).
     */
    public Fragmentation getFragmentation() {
        synchronized (getBigWizLock()) {
            int packFileCount = getPackFiles().size();
            long packSize = 0;
            long readableSize = 0;
            long unusedSize = 0;
            try {
                NodeWalker walker = new NodeWalker(options, packs.getParentFile());
                Map<Hash, Integer> unusedNodes = walker.getAllNodes();
                for (Map.Entry<Hash, Integer> entry : unusedNodes.entrySet()) {
                    packSize+=entry.getValue();
                }

                //remove all reachable nodes, so only the unused ones remain
                walker.trace(walker.getRoots(), node -> {
                    unusedNodes.remove(node.getHash());
                    return true; //down to the leaves
                }, null);
                for (Map.Entry<Hash, Integer> entry : unusedNodes.entrySet()) {
                    unusedSize+=entry.getValue();
                }
                readableSize=packSize-unusedSize;
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).error("failed to get fragmentation", e);
                // On error, the count of pack files is still reported, but all byte figures are
                // zero and the cause is attached.
                return new Fragmentation(packFileCount, e, 0, 0, 0);
            }
            return new Fragmentation(packFileCount, null, packSize, readableSize, unusedSize);
        }
    }

    /**
     * Returns the sum of the lengths of all files below the root folder.
     */
    public long getSize() {
        long sum = 0;

        for (File e : Files.listRecursive(root)) {
            sum += e.length();
        }

        return sum;
    }


    /**
     * Truncates the history of all heads and repacks all reachable nodes.
     *
     * @throws IOException
     */

    public void truncpack() throws IOException {
        truncpack(null);
    }


    /**
     * Truncates the history of all heads (see {@link #truncate(String)}) and repacks all reachable nodes,
     * dropping the unreachable ones.
     *
     * @throws IOException
     */

    public void truncpack(@Nullable Progress<Float> progress) throws IOException {
        long t = System.currentTimeMillis();
        LoggerFactory.getLogger(getClass()).info("truncpack, pack files {}: {} MiB in use", getPackFiles(), getSize() / 1024.0f / 1024.0f);

        // Each head is truncated first, so the old history becomes unreachable before the repack
        // that keeps only reachable nodes.
        for (String head : getHeads()) {
            LoggerFactory.getLogger(getClass()).info("...truncating head '{}'", head);
            truncate(head);
        }

        LoggerFactory.getLogger(getClass()).info("...repacking");
        Repack dest = Repack.gcPackReachable();
        repack(dest, progress);
        LoggerFactory.getLogger(getClass()).info("truncpack completed in {} sec, fragmentation is now {}: {} MiB in use", (System.currentTimeMillis() - t) / 1000.0f, getPackFiles(), getSize() / 1024.0f / 1024.0f);
    }

    public void repack(Repack dest) throws IOException {
        repack(dest, null);
    }


    /**
     * Applies the given repack operation to the pack files and rebuilds the master index afterwards, unless
     * the operation returned an empty list. On failure the master index is always rebuilt.
     *
     * @param dest the applied operation
     * @throws IOException
     */
    public void repack(Repack dest, @Nullable Progress<Float> progress) throws IOException {


        synchronized (lock) {
            //split 90 - 10
            List<Progress<Float>> progresses;
            if (progress == null) {
                progresses = Progress.ProgressBuilder.createSubProgress(Progress.ProgressBuilder.noProgress(), 0.9f, 0.1f);
            } else {
                progresses = Progress.ProgressBuilder.createSubProgress(progress, 0.9f, 0.1f);
            }

            masterIndex.startModification();
            boolean removeAll = false;
            try {
                List<File> afterRemove = dest.apply(options, packs,progresses.get(0));
                // An empty result skips the rebuild. A non-empty result always rebuilds, because
                // the pack files have changed.
                removeAll = afterRemove.isEmpty();
            } catch (Throwable t) {
                masterIndex.stopModification();
                rebuildIndex(progresses.get(1));
                throw t;
            }

            masterIndex.stopModification();
            if (!removeAll) {
                rebuildIndex(progresses.get(1));
            }
        }

    }

    /**
     * Truncates the history of the given head by committing the trees of its current commit without any
     * parents and pointing the head to that new commit.
     *
     * @param head the name of a given head
     */

    public void truncate(String head) throws IOException {
        synchronized (lock) {
            Head headObj = getHead(head);
            if (headObj == null) {
                return;
            }

            //create a commit without parents to drop the old history
            NodeCommit.Commit srcCommit = getReader().getCommit(headObj.getCommit());
            if (srcCommit == null) {
                throw new IOException("head commit not found " + headObj.getCommit());
            }
            Stage stage = getStages().create();
            // The new commit has no parents but the same hierarchical and relational trees, so the
            // content stays the same while the old commits become unreachable.
            NodeCommit nodeCommit = stage.commit(System.currentTimeMillis(), new ArrayList<>(), "truncated " + headObj + "@" + headObj.getCommit(), srcCommit.getTree(), srcCommit.getRelationalTree(), Stage.OnCommitOption.DiscardOnSuccess);
            setHead(head, nodeCommit.getHash());
        }
    }

    public List<WizPackFile> getPackFiles() {
        synchronized (lock) {
            // The pack list is built under the big lock, so it does not change during a repack or
            // pull.
            return new MyWizPackContext(null, false).getPacks();
        }
    }

    /**
     * Returns the number of inner pack files used by this wiz.
     *
     * @return zero may be a valid result.
     */
    public long countPacks() {
        long sum = 0;
        // This counts every regular file, including empty and dot files that getPackFiles ignores.
        for (File f : Files.listRecursive(packs)) {
            if (f.isFile()) {
                sum++;
            }
        }
        return sum;

    }

    /**
     * Returns the total number of nodes in all pack files of this wiz.
     *
     * @return zero may be a valid result.
     */
    public long countNodes() throws IOException {
        long sum = 0;
        for (File f : Files.listRecursive(packs)) {
            if (f.isFile()) {
                PackFileReader r = PackFileReader.open(options, f);
                try {
                    sum += r.getCount();
                } finally {
                    r.close();
                }
            }
        }
        return sum;
    }

    /**
     * Returns the total sum of bytes of all files of this wiz.
     */
    public long countBytes() {
        long sum = 0;
        for (File f : Files.listRecursive(root)) {
            if (f.isFile()) {
                sum += f.length();
            }
        }
        return sum;
    }

    /**
     * Returns the directory of this wiz, which contains multiple levels of subfolders with all the data.
     *
     * @return the root wiz folder handle. Never null.
     * @see #getHeads
     */
    public File getFolder() {
        return root;
    }

    /**
     * Returns the names of all known heads. A head points to the latest commit of a history of commits.
     *
     * @return the names, maybe an empty list
     */
    public List<String> getHeads() throws IOException {
        return Head.getHeads(heads);
    }

    /**
     * Reads and returns the head with the given name (case sensitive) or null, if there is no appropriate head.
     *
     * @param name the case sensitive name of a head
     * @return null, if not present
     */
    @Nullable
    public Head getHead(String name) throws IOException {
        synchronized (lock) {
            // Heads are cached after the first read. setHead updates the cache. Heads changed on
            // disk by other means are not seen while a cached entry exists, so pull clears the
            // cache after deploying meta data.
            Head head = headCache.get(name);
            if (head == null) {
                head = Head.read(heads, name);

                // A missing head is not cached, so it is read from disk again on each call.
                if (head != null) {
                    headCache.put(name, head);
                }
            }

            return head;
        }
    }

    /**
     * Sets the head to point to the given commit hash. If the head doesn't exist, a new head is created.
     * This will not verify, if the new commit has any relation to the current head, or even exists.
     *
     * @param name the case sensitive name of a head.
     * @param hash the appropriate commit hash, not proven to be valid.
     * @throws IOException if writing the head fails
     */
    public void setHead(String name, Hash hash) throws IOException {
        synchronized (lock) {
            Head head = new Head(name, hash);

            head.write(options, heads);
            //we know that we have the same name
            headCache.put(name, head);
            options.getPackLogger().setHead(name, hash);
        }
    }

    /**
     * Returns the names of all tags.
     */
    public List<String> getTags() throws IOException {
        synchronized (lock) {
            return Tag.getTags(folderTags);
        }
    }

    /**
     * Returns a single tag, with which you can give meaning to commit points.
     *
     * @param tagName the name of the tag.
     * @return null, if there is no appropriate tag otherwise the desired tag
     */
    @Nullable
    public Tag getTag(String tagName) throws IOException {
        synchronized (lock) {
            return Tag.read(folderTags, tagName);
        }
    }

    /**
     * Removes a tag.
     *
     * @return the removed tag or null, if there was no such tag.
     */
    @Nullable
    public Tag removeTag(String tag) throws IOException {
        synchronized (lock) {
            return Tag.remove(folderTags, tag);
        }
    }

    /**
     * Sets a new tag or updates an existing tag with the given hash.
     * This will not verify, if the hash has any relation to the current head.
     *
     * @param name the name of the tag.
     * @param hash the appropriate hash of a commit point.
     * @param desc the description of the tag.
     * @throws IOException
     */
    public void setTag(String name, Hash hash, String desc) throws IOException {
        synchronized (lock) {
            new Tag(name, hash, desc).write(folderTags);
        }
    }

    /**
     * Returns the names of all tag lists. A tag list holds multiple tags.
     *
     * @deprecated tag lists are deprecated.
     */
    @Deprecated
    public List<String> getTagLists() throws IOException {
        synchronized (lock) {
            return TagList.getTagLists(tagLists);
        }
    }

    /**
     * Returns a single tag list, which holds multiple tags.
     *
     * @param name the name of the list.
     * @return null, if there is no appropriate list otherwise the desired list
     * @deprecated tag lists are deprecated.
     */
    @Deprecated
    @Nullable
    public TagList getTagList(String name) throws IOException {
        synchronized (lock) {
            return TagList.read(tagLists, name);

        }
    }


    /**
     * Sets the list of tags with the given name and an explanation message.
     *
     * @param message
     * @deprecated tag lists are deprecated.
     */
    @Deprecated
    public void setTagList(String name, List<Tag> tags, String message) throws IOException {
        synchronized (lock) {
            new TagList(name, message, tags).write(tagLists);
        }
    }


    /**
     * Returns all commits reachable from the given head. Missing commits are skipped, so the result may be
     * incomplete for a corrupted repository.
     *
     * @param name the name of the head, (case sensitive).
     * @return never null, empty if there is no such head.
     * @throws IOException
     * @see #getReader
     */
    public List<NodeCommit> getCommits(String name) throws IOException {
        Map<Hash, NodeCommit> collector = new LinkedHashMap<>();
        Head head = getHead(name);
        if (head != null) {
            collect(head.getCommit(), collector);
        }

        return new ArrayList<>(collector.values());
    }

    private void collect(Hash h, Map<Hash, NodeCommit> collector) throws IOException {
        List<Hash> worklist = new LinkedList<>();
        worklist.add(h);
        // A breadth-first walk over the parents. The collector both removes duplicates from merges
        // and keeps first-seen order, newest first.
        while (!worklist.isEmpty()) {
            Hash top = worklist.remove(0);
            if (collector.containsKey(top)) {
                continue;
            }
            // The cast assumes parent hashes point at commits. Another node type would throw
            // ClassCastException.
            NodeCommit commit = (NodeCommit) getReader().readNode(top);
            if (commit == null) {
                //missing commits are logged and skipped
                LoggerFactory.getLogger(getClass()).warn("commit node is missing {}", top);
                continue;
            }
            collector.put(top, commit);
            for (Hash parent : commit.getCommit().getParents()) {
                worklist.add(parent);
            }
        }
    }


    /**
     * Access to the low-level node reader interface.
     *
     * @return this repositories reader interface.
     */
    public WizReader getReader() {
        return wizReader;
    }

    public WizStages getStages() {
        return wizStages;
    }


    @Override
    public void destroy() {
        try {
            close();
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to close: ", e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // This only warns. Resources are not released here, so a forgotten close keeps the
            // file lock until the process exits.
            if (!closed) {
                LoggerFactory.getLogger(getClass()).warn("you forgot to close/destroy a Wiz repository instance, this may cause locking errors");
            }
        } finally {
            super.finalize();
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            // With pooling, close only decrements the pool count. The repository is closed when
            // the last holder closes it.
            if (options.isRepositoryPooling()) {
                synchronized (sRepositoryPool) {
                    PooledWizRepository item = sRepositoryPool.get(root);
                    // A missing pool entry means the repository was already closed through the
                    // pool, or forced closed.
                    if (item == null) {
                        LoggerFactory.getLogger(getClass()).warn("multiple close of a pooled wiz repository detected");
                    } else {
                        item.close();
                    }
                }
            } else {
                closeInternal();
            }
        }
    }

    /**
     * Warning, if you call this method, you probably break repository pooling.
     */
    public void closeInternal() throws IOException {
        synchronized (lock) {
            // Once closed is set, a second call returns without closing the pack logger, master
            // index or lock again.
            if (closed) {
                return;//be idempotent
            }
            closed = true;

            // The nested finally blocks make sure the master index is closed, the lock released
            // and the cache evicted even if an earlier step throws. Only the first exception
            // propagates.
            try {
                options.getPackLogger().close();
                // The pack logger is cleared because the constructor always installs a new one.
                // The Options object may be shared with a later Wiz on another folder.
                options.setPackLogger(null);
            } finally {
                try {
                    masterIndex.close();
                } finally {
                    try {
                        repositoryLock.unlock();
                    } finally {
                        openPackFileCache.evict();
                    }
                }

            }
        }
    }


    private static class RepositoryLock {
        private Channel channel;
        private FileLock processLock;
        private final String path;
        private final File lockFile;


        RepositoryLock(File root) {
            path = root.getAbsolutePath();
            lockFile = new File(root, "wiz.lock");
        }

        static RepositoryLock create(File root) {
            return new RepositoryLock(root);
        }

        void lock() throws RepositoryLockedException {

            synchronized (lockFile) {
                // A non-null channel means this instance already holds the lock, so calling lock
                // again does nothing.
                if (channel != null) {
                    return;
                }

                try {
                    try {
                        RandomAccessFile rndFile = new RandomAccessFile(lockFile, "rw");
                        channel = rndFile.getChannel();
                        // tryLock returns null when another process holds the lock. It throws
                        // OverlappingFileLockException when this JVM already holds it, for example
                        // from a second non-pooled Wiz on the same folder.
                        processLock = rndFile.getChannel().tryLock();
                        if (processLock == null) {
                            // A null channel is the failure signal: the check after the try block
                            // turns it into a RepositoryLockedException.
                            channel = null;
                            rndFile.close();
                        }


                    } catch (IOException | OverlappingFileLockException e) {
                        // After an IOException or an overlapping lock, the channel is closed and
                        // cleared. A cause caught in this inner block is not rethrown, so the
                        // failure is reported through the null channel check below.
                        try {
                            if (channel != null) {
                                channel.close();
                            }
                        } finally {
                            channel = null;
                            if (processLock != null) {
                                processLock.close();
                            }

                        }
                    }
                } catch (IOException | OverlappingFileLockException failureCause) {
                    // the cleanup after a failed lock attempt failed
                    LoggerFactory.getLogger(getClass()).warn("failed to lock " + path + ": ", failureCause.toString());
                    throw new RepositoryLockedException(lockFile.getParentFile(), failureCause);
                }


                if (channel == null) {
                    throw new RepositoryLockedException(lockFile.getParentFile(), null);
                }
            }
        }

        void unlock() {
            synchronized (lockFile) {
                try {
                    // A null channel means the lock is not held, so unlock can be called any
                    // number of times.
                    if (channel == null) {
                        return; //be idempotent
                    }
                    try {
                        if (processLock != null) {
                            processLock.release();
                            //intentionally leaving processLock pointer as it is
                        }
                    } finally {
                        channel.close();
                        // The lock file is deleted once the lock is released. The next lock call
                        // recreates it through RandomAccessFile in "rw" mode.
                        lockFile.delete();
                    }
                } catch (IOException e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to unlock " + path + ": ", e);
                }
            }
        }
    }

    /**
     * Counts the open and close calls of a pooled wiz and closes it once the count drops to zero. The wiz is
     * only weakly referenced, so it may have been collected already.
     */
    private final static class PooledWizRepository {
        private int openCount;
        /**
         * A weak reference keeps the static pool from holding the repository alive. A pooled Wiz
         * that nobody references can still be collected, and finalize then warns if it was never
         * closed.
         */
        private final WeakReference<Wiz> wiz;
        private final File root;

        PooledWizRepository(Wiz wiz) {
            this.wiz = new WeakReference<>(wiz);
            this.root = wiz.getFolder();
        }

        File getFolder() {
            return root;
        }

        void open() {
            synchronized (this) {
                openCount++;
            }
        }

        void close() throws IOException {
            synchronized (this) {
                openCount--;
                if (openCount < 0) {
                    throw new Panic("unbalanced open/close calls");
                }

                Wiz wizRef = wiz.get();

                // The pool entry is removed only after closeInternal returns, so a failure while
                // closing leaves the entry in the pool with a count of zero.
                if (openCount == 0) {
                    if (wizRef != null) {
                        wizRef.closeInternal();
                    }
                    synchronized (sRepositoryPool) {
                        sRepositoryPool.remove(root);
                    }
                }

                // The Wiz is held through a weak reference, so it may have been collected without
                // closeInternal running. Its entry is then dropped so a later createOrOpen builds
                // a fresh instance instead of reusing a dead one.
                if (wizRef == null) {
                    LoggerFactory.getLogger(getClass()).info("cannot close wiz@" + root + " because it has been collected already");
                    synchronized (sRepositoryPool) {
                        sRepositoryPool.remove(root);
                    }
                }
            }
        }

        void forceClose() throws IOException {
            synchronized (this) {
                // Setting the count to one makes the following close drop it to exactly zero,
                // whatever the balance of earlier open calls was.
                openCount = 1;
                close();
            }
        }

        @Nullable
        public Wiz getWiz() {
            return wiz.get();
        }
    }

}
