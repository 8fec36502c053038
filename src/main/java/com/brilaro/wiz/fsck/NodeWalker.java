/*
 * Builds an in-memory reference graph of the nodes stored in the repository's pack files and
 * traces it from root commits. visitPacks reads each pack and turns each entry into a
 * ReferenceNode that lists the hashes it points to. createIndex and getAllNodes fold those nodes
 * into hash-keyed maps. trace walks the index breadth-first from the given roots, handing each
 * node to a visitor until the visitor returns false. The StatNodeBlob field is scratch space
 * reused for every blob stat read, so concurrent walks on one instance would share it.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.StatNodeBlob;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.profiler.Chrono;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Lang;
import std.concurrent.Progress;

/**
 * The NodeWalker iterates through all packs and just collects the hashes.
 */
public class NodeWalker {
    private final File baseDir;
    private final Options options;
    private final StatNodeBlob tmp = new StatNodeBlob();

    public NodeWalker(Options options, File baseDir) {
        this.baseDir = baseDir;
        this.options = options;
    }

    public void trace(List<Hash> roots, ExceptionalFunction<Boolean, ReferenceNode, IOException> visitor, @Nullable Progress<Float> progress) throws IOException {
        Chrono chrono = Chrono.start();
        if (progress == null) {
            progress = Progress.ProgressBuilder.noProgress();
        }


        // Overall progress is split with weights .3 and .7: the first part reports index creation
        // and the second reports traversal.
        List<Progress<Float>> progresses = Progress.ProgressBuilder.createSubProgress(progress, .3f, .7f);
        Map<Hash, ArrayList<ReferenceNode>> index = createIndex(progresses.get(0));
        // allObj counts distinct hashes, while obj counts visited nodes. A hash stored in two
        // packs adds two to obj, so the ratio is only an estimate. Unreachable nodes are never
        // counted, which is why the final animation moves progress to 1.
        long allObj = index.size();
        long obj = 0;
        chrono.print(getClass(), "in-memory index created");
        // The LinkedList is a FIFO queue: children go to the tail and are taken from the head, so
        // the walk is breadth-first.
        List<Hash> work = new LinkedList<>(roots);
        Set<Hash> visit = new HashSet<>();
        while (!work.isEmpty()) {
            Hash hash = work.remove(0);
            if (hash != null) {
                // Each hash is expanded at most once, even when several parents reach it, which
                // also stops cycles from looping forever.
                if (visit.contains(hash)) {
                    continue;
                }
                visit.add(hash);

                ArrayList<ReferenceNode> nodes = index.get(hash);

                // A hash that is reachable but missing from every pack ends the trace with an
                // IOException.
                if (nodes == null || nodes.isEmpty()) {
                    throw new IOException("the node " + hash + " is unkown");
                }

                // Every copy of the hash found in any pack is passed to the visitor, and each
                // copy's children are queued.
                int len = nodes.size();
                for (int i = 0; i < len; i++) {
                    ReferenceNode node = nodes.get(i);


                    // A false result stops the trace at once and skips the closing progress
                    // animation.
                    if (!visitor.apply(node)) {
                        return;
                    }
                    obj++;
                    progresses.get(1).publishProgress(obj / (float) allObj);
                    work.addAll(node.getChildren());
                }
            }
        }
        chrono.print(getClass(), "tracing complete");
        Progress.ProgressBuilder.animate(progress, obj / (float) allObj, 1f, 300);
    }

    /**
     * Collects the commit hashes of the heads in refs/heads, the tags in refs/tags, and every tag
     * of each list in refs/lists. Entries that read as null are skipped. A missing heads directory
     * is logged as a warning, while missing tags or lists directories are passed over silently.
     */
    public List<Hash> getRoots() throws IOException {
        List<Hash> roots = new ArrayList<>();
        File dir = new File(baseDir, "refs/heads");
        if (dir.exists()) {
            for (String name : Head.getHeads(dir)) {
                Head head = Head.read(new File(baseDir, "refs/heads"), name);
                if (head != null) {
                    roots.add(head.getCommit());
                }
            }
        } else {
            LoggerFactory.getLogger(getClass()).warn("expected that {} is an existing directory, but is not", dir);
        }

        dir = new File(baseDir, "refs/tags");
        if (dir.exists()) {
            for (String name : Tag.getTags(dir)) {
                Tag head = Tag.read(new File(baseDir, "refs/tags"), name);
                if (head != null) {
                    roots.add(head.getCommit());
                }
            }
        }

        dir = new File(baseDir, "refs/lists");
        if (dir.exists()) {
            for (String name : Tag.getTags(dir)) {
                TagList head = TagList.read(new File(baseDir, "refs/lists"), name);
                if (head != null) {
                    for (Tag tag : head.getTags()) {
                        roots.add(tag.getCommit());
                    }
                }
            }
        }
        return roots;
    }

    public List<File> getPackFiles() {
        return Util.getPackFiles(baseDir);
    }

    /**
     * Walks through all pack files and visits all nodes.
     *
     */
    public void visitPacks(ExceptionalFunction<Boolean, ReferenceNode, IOException> visitor, @Nullable Progress<Float> progress) throws IOException {

        List<File> files = getPackFiles();
        for (int i = 0; i < files.size(); i++) {
            File packFile = files.get(i);

            if (progress != null) {
                progress.publishProgress(i / (float) files.size());
            }
            // Files that fail the pack-file check are skipped without any message.
            if (PackFileReader.isPackFile(options, packFile)) {
                PackFileReader packFileReader = PackFileReader.open(options, packFile);

                try {
                    // The child hashes depend on the node type. A commit points to its tree and
                    // relational tree. A tree points to each entry's object, attributes and forks.
                    // A hash list points to every hash it iterates. A blob points to its
                    // referenced hash only when it uses Reference encoding.
                    packFileReader.forEach(hash -> {
                        try {
                            List<Hash> children;
                            switch (hash.getType()) {
                                case Commit:
                                    NodeCommit nodeCommit = (NodeCommit) packFileReader.readNode(hash.getHash());
                                    children = create(nodeCommit.getCommit().getTree(), nodeCommit.getCommit().getRelationalTree());
                                    break;
                                case Tree:
                                    NodeTree nodeTree = (NodeTree) packFileReader.readNode(hash.getHash());
                                    children = new ArrayList<>(Lang.castInt(nodeTree.getTree().size()));
                                    final List<Hash> finalChildren = children;
                                    nodeTree.getTree().visit(treeEntry -> {
                                        finalChildren.addAll(create(treeEntry.getObject(), treeEntry.getAttributes(), treeEntry.getForks()));
                                        return true;
                                    });
                                    break;
                                case HashList:
                                    NodeHashList nodeHashList = (NodeHashList) packFileReader.readNode(hash.getHash());
                                    children = new ArrayList<>(nodeHashList.getChildren());
                                    for (Hash ref : nodeHashList) {
                                        children.add(ref);
                                    }
                                    break;
                                case Blob:
                                    StatNodeBlob statNodeBlob = (StatNodeBlob) packFileReader.readStat(hash.getHash(), tmp);
                                    if (statNodeBlob.getEncoding() == NodeBlob.DataEncoding.Reference) {
                                        // The hash is copied because tmp is reused for the next
                                        // blob read.
                                        children = create(Hash.copy(statNodeBlob.getReferenceHash()));
                                    } else {
                                        children = create();
                                    }
                                    break;
                                default:
                                    children = create();
                            }
                            // The visitor's boolean becomes Continue or Terminate for this pack's
                            // forEach.
                            return visitor.apply(new MyRefNode(hash.getHash(), hash.getType(), packFile, children)) ? VisitResult.Continue : VisitResult.Terminate;
                        } catch (NullPointerException e) {
                            throw new IOException("detected a packfile corruption: Cannot resolve " + hash.getHash() + " in " + packFile, e);
                        }
                    });
                } finally {
                    // The reader is closed even when reading or the visitor throws.
                    packFileReader.close();
                }
            }
        }
    }

    /**
     * Groups every ReferenceNode by hash in a TreeMap. For example, a hash stored in packs A and B
     * maps to a two-element list. Lists start with capacity 2 because a hash usually appears in
     * only one or two packs.
     */
    public Map<Hash, ArrayList<ReferenceNode>> createIndex(@Nullable Progress<Float> progress) throws IOException {
        Map<Hash, ArrayList<ReferenceNode>> index = new TreeMap<>();
        visitPacks((ReferenceNode refNode) -> {
            ArrayList<ReferenceNode> referenceNodes = index.get(refNode.getHash());
            if (referenceNodes == null) {
                referenceNodes = new ArrayList<>(2);
                index.put(refNode.getHash(), referenceNodes);
            }
            referenceNodes.add(refNode);
            return true;
        }, progress);
        return index;
    }

    /**
     * Counts how often each hash occurs across all packs. A count above 1 means the node is stored
     * more than once.
     */
    public Map<Hash, Integer> getAllNodes() throws IOException {
        Map<Hash, Integer> m = new HashMap<>();
        visitPacks((ReferenceNode refNode) -> {
            Integer count = m.get(refNode.getHash());
            if (count == null) {
                m.put(refNode.getHash(), 1);
            } else {
                m.put(refNode.getHash(), count + 1);
            }
            return true;
        }, null);
        return m;
    }

    private static List<Hash> create() {
        return Collections.emptyList();
    }

    /**
     * Null arguments are dropped, so a commit without a relational tree yields a list with a
     * single child.
     */
    private static List<Hash> create(Hash... children) {
        List<Hash> res = new ArrayList<>(children.length);
        for (Hash hash : children) {
            if (hash != null) {
                res.add(hash);
            }
        }
        return res;
    }

    /**
     * Immutable holder for one pack entry. The children list is kept as given and may be the
     * unmodifiable empty list returned by create().
     */
    private static class MyRefNode implements ReferenceNode {
        private final Hash hash;
        private final NodeType type;
        private final File file;
        private final List<Hash> children;

        public MyRefNode(Hash hash, NodeType type, File file, List<Hash> children) {
            this.hash = hash;
            this.type = type;
            this.file = file;
            this.children = children;
        }


        @Override
        public File getPackFile() {
            return file;
        }

        @Override
        public Hash getHash() {
            return hash;
        }

        @Override
        public List<Hash> getChildren() {
            return children;
        }

        @Override
        public NodeType getType() {
            return type;
        }
    }

    /**
     * One node occurrence: its hash, its type, the pack file it was read from, and the hashes it
     * references.
     */
    public interface ReferenceNode {
        List<Hash> getChildren();

        Hash getHash();

        File getPackFile();

        NodeType getType();
    }
}
