/*
 * Salvages a damaged wiz repository into a new one in two phases. First, a ScannedPackFile reads
 * every pack file under the source packs folder, through its index or, when the index fails, node
 * by node. Nodes whose recomputed hash matches are written once into a single temporary pack, and
 * commits are collected on the way. The temporary pack is finished into the target packs folder,
 * the target repository is opened and its index rebuilt, and RepairMode replays the intact commits
 * as a new history and carries over heads, tags and tag lists. CollectTreeEntry and
 * KeepIndexedNode adapt static methods to the raw callback types used by tree visits and pack
 * iteration.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;
import com.brilaro.wiz.tree.TreeEntry;

import io.Files;
import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Function;

/**
 * Rescues what is readable of a (damaged) repository into a new repository: every node whose
 * checksum is still correct is copied, then the history is rebuilt from the intact commits.
 */
public final class Repair {
    private final File source;
    private final File target;

    /**
     * @param source the damaged repository folder (a bare one or a folder with a .wiz inside)
     * @param target the folder of the repaired repository, created if missing
     */
    public Repair(File source, File target) {
        this.source = source;
        this.target = target;
    }

    public void repair(Options options, RepairMode mode) throws IOException {
        File src = source;
        // A folder with no packs folder of its own is accepted when it has a .wiz subfolder; the
        // chosen folder is also where the refs are read later.
        if (!new File(src, "packs").isDirectory() && new File(src, ".wiz/packs").isDirectory()) {
            src = new File(src, ".wiz");
        }
        File packs = new File(src, "packs");
        if (!packs.isDirectory()) {
            throw new IOException("not a wiz repository: " + source);
        }

        // 1. copy all intact nodes into one new pack of the target
        File targetPacks = new File(target, "packs");
        Files.mkdirs(targetPacks);
        // The random suffix keeps the temporary pack name from clashing with a leftover file in
        // the target.
        File tmp = new File(target, "repair.pack." + UUID.randomUUID());
        List<NodeCommit> commits = new ArrayList<>();
        // One writer is shared by all scanned packs, so a node found in several source packs is
        // written once.
        PackFileWriter w = PackFileWriter.create(options, tmp);
        long damaged = 0;
        try {
            // Subfolders of packs are searched too; entries whose names start with a dot are
            // skipped.
            for (File f : Files.listRecursive(packs)) {
                if (!f.isFile() || f.getName().startsWith(".")) {
                    continue;
                }
                ScannedPackFile scanned = new ScannedPackFile(f, w, commits);
                scanned.parse(options);
                // Damage counts add up over all packs and are used only for the log line.
                damaged += scanned.damaged;
            }
        } finally {
            // Closed in finally so the temporary file is released even when a scan throws;
            // getCount is read after the close.
            w.close();
        }
        File repaired = null;
        // With no rescued nodes, the empty temporary pack is deleted and no pack is registered.
        if (w.getCount() > 0) {
            // Repack.finish turns the temporary file into a pack in targetPacks and returns its
            // file, which is registered below.
            repaired = Repack.finish(options, targetPacks, tmp, null);
        } else {
            Files.delete(tmp);
        }
        LoggerFactory.getLogger(getClass()).info("repair: {} nodes rescued, {} damaged, {} commits", w.getCount(), damaged, commits.size());

        // 2. rebuild history and references
        Wiz wiz = Wiz.createOrOpen(options, target);
        try {
            if (repaired != null) {
                // The rescued pack is made known to the pack logger, by hash and size, before
                // rebuildIndex and the history rebuild read from the repository.
                options.getPackLogger().addPack(Repack.getHash(options, repaired), repaired.length());
            }
            wiz.rebuildIndex();
            // Refs are read from src, the resolved repository folder, not from the original source
            // argument.
            mode.rebuild(wiz, src, commits);
        } finally {
            // The repository is closed even when rebuilding fails.
            wiz.close();
        }
    }

    /**
     * How the history of the repaired repository is made.
     */
    public enum RepairMode {
        /**
         * Every intact commit (all nodes of its trees are present) becomes part of one new linear
         * history in time order, which "master" points to. Other heads, tags and tag lists are
         * kept if their commit is intact, pointing at its commit in the new history (the old
         * commit's parents may be damaged).
         */
        FULL_HISTORY_REBUILD;

        /**
         * Commits are first filtered to distinct, intact ones and sorted by time. Each then
         * becomes a new commit whose only parent is the previous one, and rebuilt maps every old
         * commit hash to its new hash for the ref rewriting below.
         */
        void rebuild(Wiz wiz, File src, List<NodeCommit> commits) throws IOException {
            Set<Hash> valid = new HashSet<>();
            List<NodeCommit> intact = new ArrayList<>();
            for (NodeCommit c : commits) {
                // valid doubles as a dedupe set, so a commit collected twice is checked and
                // replayed once; a damaged commit is never added and is checked again each time it
                // appears.
                if (!valid.contains(c.getHash()) && isValidCommit(wiz.getOptions(), wiz.getReader(), c.getCommit())) {
                    valid.add(c.getHash());
                    intact.add(c);
                }
            }
            // List.sort is stable, so commits with equal times keep their scan order. Example:
            // intact commits at times 30, 10 and 20 become the chain 10, 20, 30, and master ends
            // on the new commit made from the one at 30.
            intact.sort(Comparator.comparingLong(c -> c.getCommit().getTime()));

            Map<Hash, Hash> rebuilt = new HashMap<>();
            Hash last = null;
            for (NodeCommit c : intact) {
                List<Hash> parents = new ArrayList<>();
                if (last != null) {
                    parents.add(last);
                }
                Stage stage = wiz.getStages().create();
                NodeCommit.Commit commit = c.getCommit();
                // The new commit reuses the old tree and relational tree hashes, which
                // isValidCommit showed are readable, and keeps the old time and message but gets
                // new parents, so its hash differs from the old one.
                last = stage.commit(commit.getTime(), parents, commit.getMessage(), commit.getTree(), commit.getRelationalTree(), Stage.OnCommitOption.DiscardOnSuccess).getHash();
                rebuilt.put(c.getHash(), last);
            }
            if (last != null) {
                // With no intact commit, no master head is written at all.
                wiz.setHead("master", last);
            }

            File heads = new File(src, "refs/heads");
            if (heads.isDirectory()) {
                for (String name : Head.getHeads(heads)) {
                    Head h = Head.read(heads, name);
                    // master is skipped because it already points at the end of the rebuilt chain;
                    // a head whose commit is damaged or was never found is dropped.
                    if (h != null && !name.equals("master") && valid.contains(h.getCommit())) {
                        wiz.setHead(name, rebuilt.get(h.getCommit()));
                    }
                }
            }
            File tags = new File(src, "refs/tags");
            if (tags.isDirectory()) {
                for (String name : Tag.getTags(tags)) {
                    Tag t = Tag.read(tags, name);
                    if (t != null && valid.contains(t.getCommit())) {
                        // The tag keeps its name and message but points at the rebuilt commit.
                        wiz.setTag(t.getName(), rebuilt.get(t.getCommit()), t.getMessage());
                    }
                }
            }
            File lists = new File(src, "refs/lists");
            if (lists.isDirectory()) {
                for (String name : TagList.getTagLists(lists)) {
                    TagList l = TagList.read(lists, name);
                    if (l == null) {
                        continue;
                    }
                    List<Tag> kept = new ArrayList<>();
                    for (Tag t : l.getTags()) {
                        if (valid.contains(t.getCommit())) {
                            kept.add(new Tag(t.getName(), rebuilt.get(t.getCommit()), t.getMessage()));
                        }
                    }
                    // A tag list is written even when none of its tags survived, as an empty list.
                    wiz.setTagList(l.getName(), kept, l.getMessage());
                }
            }
        }

        /**
         * True if all trees of the commit and every node they refer to can be read.
         */
        static boolean isValidCommit(Options options, NodeReader reader, NodeCommit.Commit commit) throws IOException {
            // A null tree counts as valid, so a commit without a relational tree passes on its
            // main tree alone.
            return isValidTree(options, reader, commit.getTree()) && isValidTree(options, reader, commit.getRelationalTree());
        }

        private static boolean isValidTree(Options options, NodeReader reader, Hash tree) throws IOException {
            if (tree == null) {
                return true;
            }
            Node node = reader.readNode(tree);
            // A missing node (null) or a node of another type makes the tree invalid.
            if (!(node instanceof NodeTree)) {
                return false;
            }
            List<TreeEntry> entries = new ArrayList<>();
            ((NodeTree) node).getTree().visit(CollectTreeEntry.create(entries));
            // Subtrees are checked recursively and blobs are read to their end; entries of other
            // types are not checked.
            for (TreeEntry e : entries) {
                switch (e.getType()) {
                    case Tree:
                        if (!isValidTree(options, reader, e.getObject())) {
                            return false;
                        }
                        break;
                    case Blob:
                        if (!isValidBlob(options, reader, e.getObject())) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }

        private static boolean isValidBlob(Options options, NodeReader reader, Hash blob) throws IOException {
            try {
                // The whole blob stream is read into a discarding stream so that every node behind
                // it gets read. Any I/O or runtime failure marks the blob invalid instead of
                // aborting the repair.
                new BlobReader(options, reader).readStream(blob, in -> Streams.transfer(in, new Streams.NullOutputStream()));
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }

        /**
         * Always returns true, so the visit goes on and collects every entry of the tree.
         */
        static Boolean collectEntry(List list, TreeEntry entry) {
            list.add(entry);
            return true;
        }
    }

    /**
     * One pack file of the damaged repository. Its nodes are read through its index, or one after
     * the other if the index is damaged; intact nodes are written into the writer.
     */
    static final class ScannedPackFile {
        private final File file;
        private final PackFileWriter writer;
        private final List<NodeCommit> commits;
        /**
         * Counts the nodes of this pack that were unreadable or had a wrong hash, plus one when a
         * sequential scan stops early.
         */
        private long damaged;

        ScannedPackFile(File file, PackFileWriter writer, List<NodeCommit> commits) {
            this.file = file;
            this.writer = writer;
            this.commits = commits;
        }

        void parse(Options options) throws IOException {
            FactoryNodes nodes = new FactoryNodes(options);
            PackFileReader reader;
            try {
                reader = PackFileReader.open(options, file);
                // Asking for the count makes a damaged index fail inside this try, which switches
                // to the sequential scan instead of failing later in forEach.
                reader.getCount();
            } catch (IOException | RuntimeException e) {
                LoggerFactory.getLogger(getClass()).warn("pack index of {} is damaged, scanning it: {}", file, e.toString());
                scan(options, nodes);
                return;
            }
            try {
                ExceptionalFunction<VisitResult, NodeIndex.IndexEntry, IOException> f = KeepIndexedNode.create(this, reader, nodes);
                // Each index entry goes through keepIndexedNode; failures to read a node are
                // counted there, and the walk goes on.
                reader.forEach(f);
            } catch (UncheckedIOException e) {
                // A write failure that keepIndexedNode wrapped as unchecked is rethrown as the
                // original IOException.
                throw e.getCause();
            } finally {
                reader.close();
            }
        }

        /**
         * Reads node after node from the start of the file until the end or the first unreadable
         * node.
         */
        private void scan(Options options, FactoryNodes nodes) throws IOException {
            RandomAccess ra = Streams.openRandomAccessFile(file, Streams.OpenMode.R);
            try {
                // The file size is found by seeking to the end; parsing then starts at byte offset
                // 8.
                ra.seek(0, RandomAccess.Origin.SEEK_END);
                long size = ra.getPosition();
                ra.setPosition(8);
                while (ra.getPosition() < size) {
                    Node n;
                    try {
                        // nodes.parse advances the position past the node it reads, so the loop
                        // moves on node by node.
                        n = nodes.parse(ra);
                    } catch (IOException | RuntimeException e) {
                        // Without a readable node there is no known start for the next one, so the
                        // rest of the file is given up and counted as a single damaged node.
                        damaged++;
                        return;
                    }
                    keep(nodes, n);
                }
            } finally {
                ra.close();
            }
        }

        private void keep(FactoryNodes nodes, Node node) throws IOException {
            // Index nodes are never copied.
            if (node.getType() == NodeType.Index) {
                return;
            }
            Hash given = node.getHash();
            // calculateHash replaces the node's hash with one computed from its content; a
            // mismatch with the stored hash marks the node as damaged.
            nodes.calculateHash(node);
            if (!given.equals(node.getHash())) {
                damaged++;
                return;
            }
            // A hash the writer already holds is skipped, so a node that appears in several packs
            // is kept once.
            if (writer.getType(given) != null) {
                return;
            }
            writer.write(node);
            if (node instanceof NodeCommit) {
                // Only commits that are actually written are collected, which keeps duplicates out
                // of the commit list.
                commits.add((NodeCommit) node);
            }
        }

        /**
         * Keeps the node of the entry if it is intact; a failing write is thrown as
         * UncheckedIOException.
         */
        static VisitResult keepIndexedNode(ScannedPackFile scanned, PackFileReader reader, FactoryNodes nodes, NodeIndex.IndexEntry entry) {
            Node node;
            try {
                node = reader.readNode(entry.getHash());
            } catch (IOException | RuntimeException e) {
                scanned.damaged++;
                // Continue is returned on every path, so one bad entry never stops the walk.
                return VisitResult.Continue;
            }
            // A null node counts as damaged, like a read failure.
            if (node == null) {
                scanned.damaged++;
            } else {
                try {
                    scanned.keep(nodes, node);
                } catch (IOException e) {
                    // The callback cannot throw checked exceptions, so the write failure travels
                    // out wrapped, and parse unwraps it.
                    throw new UncheckedIOException(e);
                }
            }
            return VisitResult.Continue;
        }
    }

    /**
     * Passes each TreeEntry together with the captured list to RepairMode.collectEntry.
     */
    static final class CollectTreeEntry implements Function {
        /**
         * Raw list that collectEntry fills with the entries of one tree visit.
         */
        private final List list;

        private CollectTreeEntry(List list) {
            this.list = list;
        }

        public static Function create(List list) {
            return new CollectTreeEntry(list);
        }

        /**
         * Returns collectEntry's true, which keeps the visit going.
         */
        public Object apply(Object o) {
            return Repair.RepairMode.collectEntry(this.list, (TreeEntry) o);
        }
    }

    /**
     * Binds the scanned pack, its reader and the node factory so each index entry can be handed to the
     * ScannedPackFile.keepIndexedNode.
     */
    static final class KeepIndexedNode implements ExceptionalFunction {
        private final Repair.ScannedPackFile scanned;

        private final PackFileReader reader;

        private final FactoryNodes nodes;

        private KeepIndexedNode(Repair.ScannedPackFile scanned, PackFileReader reader,
                FactoryNodes nodes) {
            this.scanned = scanned;
            this.reader = reader;
            this.nodes = nodes;
        }

        public static ExceptionalFunction create(Repair.ScannedPackFile scanned, PackFileReader reader,
                FactoryNodes nodes) {
            return new KeepIndexedNode(scanned, reader, nodes);
        }

        /**
         * Returns keepIndexedNode's VisitResult, always Continue, to the pack iteration.
         */
        public Object apply(Object o) {
            return Repair.ScannedPackFile.keepIndexedNode(this.scanned, this.reader, this.nodes, (NodeIndex.IndexEntry) o);
        }
    }
}
