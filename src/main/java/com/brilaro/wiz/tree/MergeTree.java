/*
 * Holds one tree of a commit as a mutable tree of nodes in memory, so that entries can be added,
 * replaced, marked deleted, merged from another tree, diffed, written back to a volume as tree
 * nodes plus a commit, or saved to JSON and restored. Directories read from a repository start as
 * TreeNodeDirLazy, which reads its tree node on first access to its children and from then on
 * counts as changed; eager directories always count as changed. Children stay sorted by name
 * through ENTRY_COMPARATOR, and lookups use a blob probe with null hashes that carries only the
 * name. Writing skips unread lazy directories and reuses their stored hash.
 */
package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.pack.VolumeWriteable;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import io.Base16;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.ExceptionalFunction;
import std.Lang;

/**
 * A MergeTree is the modifiable in-memory form of a commit tree. Directories loaded from a
 * repository stay lazy until their children are needed; changes are made on the nodes directly.
 * <p>
 * Nodes can be marked as deleted: such a node stays in its directory as a marker, so that merging
 * the tree onto another one ({@link TreeNodeDir#mergeTree(TreeNodeDir)}) removes the entry there.
 * Deleted nodes are never written.
 */
public final class MergeTree {
    /**
     * Orders nodes by the raw bytes of their names only; all child lists are sorted by it, and
     * name lookups with a probe node depend on that.
     */
    static final Comparator<TreeNode> ENTRY_COMPARATOR = (a, b) -> Lang.memcmp(a.getName(), b.getName());

    private final TreeNodeDir root;
    /**
     * Which tree of the commit this instance edits; commit puts the written root into that slot
     * and otherRoot into the other one.
     */
    private final NodeCommit.TreeKind kind;
    /**
     * The root of the other tree kind of the commit this tree was loaded from, kept on commit.
     */
    @Nullable
    private final Hash otherRoot;

    private MergeTree(TreeNodeDir root, NodeCommit.TreeKind kind, @Nullable Hash otherRoot) {
        this.root = root;
        this.kind = kind;
        this.otherRoot = otherRoot;
    }

    public static MergeTree createEmpty() {
        // A new tree is hierarchical and has no other root, so its commit gets a null relational
        // tree.
        return new MergeTree(new TreeNodeDirEager(Name.empty()), NodeCommit.TreeKind.HIERARCHICAL, null);
    }

    /**
     * Loads the hierarchical tree of the given commit.
     */
    public static MergeTree load(NodeReader reader, NodeCommit.Commit commit) {
        return load(reader, commit, NodeCommit.TreeKind.HIERARCHICAL);
    }

    /**
     * Loads the tree of the given kind of the commit lazily; a commit without such a tree gives an
     * empty tree.
     */
    public static MergeTree load(NodeReader reader, NodeCommit.Commit commit, NodeCommit.TreeKind kind) {
        Hash hash = commit.getTree(kind);
        // The root of the other kind is remembered so that commit can write it back unchanged; it
        // may be null.
        Hash other = commit.getTree(kind == NodeCommit.TreeKind.HIERARCHICAL ? NodeCommit.TreeKind.RELATIONAL : NodeCommit.TreeKind.HIERARCHICAL);
        // An existing tree stays lazy: nothing is read until children are needed, and an unread
        // root writes back as its own stored hash.
        TreeNodeDir root = hash == null ? new TreeNodeDirEager(Name.empty()) : new TreeNodeDirLazy(reader, hash, Name.empty(), null, null);
        return new MergeTree(root, kind, other);
    }

    /**
     * A view which shares the root with the given tree.
     */
    public static MergeTree unmodifiable(MergeTree tree) {
        // Only a new wrapper: the root is shared, so changes made through either tree are seen by
        // both.
        return new MergeTree(tree.root, tree.kind, tree.otherRoot);
    }

    public TreeNodeDir getRoot() {
        return root;
    }

    /**
     * Writes all directories which are not known to be stored yet and returns the root tree hash.
     */
    public Hash writeTree(VolumeWriteable volume) throws IOException {
        return root.write(volume);
    }

    /**
     * Writes the tree and a commit for it into the volume. The other tree of the commit this tree
     * was loaded from is kept.
     */
    public NodeCommit commit(VolumeWriteable volume, long timestamp, List<Hash> parents, String message) throws IOException {
        Hash rootHash = writeTree(volume);
        // E.g. a relational tree sets relational to the new root and passes otherRoot as the
        // hierarchical tree; a hierarchical tree does the reverse.
        Hash tree = kind == NodeCommit.TreeKind.HIERARCHICAL ? rootHash : otherRoot;
        Hash relational = kind == NodeCommit.TreeKind.RELATIONAL ? rootHash : otherRoot;
        return volume.writeCommit(NodeCommit.Commit.create(timestamp, parents, tree, relational, message));
    }

    public JSONObject toJson() throws IOException {
        JSONObject json = new JSONObject();
        json.put("kind", kind.name());
        if (otherRoot != null) {
            json.put("other", otherRoot.toString());
        }
        // Lazy directories that were never read are saved by their hash only, without their
        // children.
        json.put("root", root.toJson());
        return json;
    }

    public static MergeTree fromJson(NodeReader reader, JSONObject json) throws IOException {
        try {
            NodeCommit.TreeKind kind = NodeCommit.TreeKind.valueOf(json.getString("kind"));
            // other is left out of toJson when null, so an absent key restores null.
            Hash other = json.has("other") ? new Hash(Base16.decode(json.getString("other"))) : null;
            TreeNode root = TreeNode.fromJson(reader, json.getJSONObject("root"));
            if (!(root instanceof TreeNodeDir)) {
                throw new IOException("root is not a directory");
            }
            return new MergeTree((TreeNodeDir) root, kind, other);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("invalid tree json", e);
        }
    }

    /**
     * Decides what mergeTree does with a deleted directory: a deleted PERSISTENT node removes
     * ours, while a deleted TRANSIENT directory is merged into ours instead.
     */
    public enum State {
        /**
         * A regular node.
         */
        PERSISTENT,
        /**
         * A directory which only exists to carry delete markers of its children; merging it does
         * not replace or remove the directory of the other tree.
         */
        TRANSIENT
    }

    public enum MergeTreeVisitOption {
        /**
         * Only the direct children.
         */
        Children,
        /**
         * All descendants, depth first, directories before their children.
         */
        DeepAll
    }

    /**
     * A path of a flattened tree with the node and its status.
     */
    public static final class FlatEntry {
        /**
         * The node's full path from where flatten or diff started, built with NamePath.getChild.
         */
        private final NamePath path;
        private final TreeNode entry;
        private final TreeEntryStatus status;

        FlatEntry(NamePath path, TreeNode entry, TreeEntryStatus status) {
            this.path = path;
            this.entry = entry;
            this.status = status;
        }

        public NamePath getPath() {
            return path;
        }

        public TreeNode getEntry() {
            return entry;
        }

        public TreeEntryStatus getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return status + " " + path;
        }
    }

    /**
     * A node of the tree, either a blob or a directory.
     */
    public static abstract class TreeNode {
        private final Name name;
        private boolean deleted;
        /**
         * New nodes are PERSISTENT; copyFlags and fromJson carry the state over.
         */
        private State state = State.PERSISTENT;

        TreeNode(Name name) {
            this.name = name;
        }

        public Name getName() {
            return name;
        }

        public abstract TreeEntryType getType();

        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        /**
         * A copy of this node (and its subtree) under another name.
         */
        public abstract TreeNode clone(Name name) throws IOException;

        /**
         * The content hash as text: the blob hash, the tree hash of an unchanged directory, or an
         * empty string for a changed directory.
         */
        public abstract String getRevision();

        abstract JSONObject toJson() throws IOException;

        /**
         * Copies the deleted flag and the state, so a clone keeps its meaning as a marker in
         * mergeTree.
         */
        void copyFlags(TreeNode dst) {
            dst.deleted = deleted;
            dst.state = state;
        }

        static TreeNode fromJson(NodeReader reader, JSONObject json) throws Exception {
            // Names are stored as Base16 of their bytes, as toJson writes them.
            Name name = new Name(Base16.decode(json.getString("n")), false);
            String type = json.getString("t");
            TreeNode node;
            switch (type) {
                // Type codes: b is a blob, l is an unread lazy directory kept by its hash, d is a
                // directory whose children are inlined under c.
                case "b":
                    node = new TreeNodeBlob(name, hash(json, "h"), hash(json, "a"), hash(json, "f"));
                    break;
                case "l":
                    node = new TreeNodeDirLazy(reader, hash(json, "h"), name, hash(json, "a"), hash(json, "f"));
                    break;
                case "d":
                    TreeNodeDirEager dir = new TreeNodeDirEager(name, hash(json, "a"), hash(json, "f"));
                    JSONArray children = json.getJSONArray("c");
                    for (int i = 0; i < children.length(); i++) {
                        // Children are added through putElement, the same call putEntry uses to
                        // add or replace by name.
                        dir.children().putElement(fromJson(reader, children.getJSONObject(i)));
                    }
                    node = dir;
                    break;
                default:
                    throw new IOException("unknown node type " + type);
            }
            // The flags are set after construction because no constructor takes them.
            node.deleted = json.getBoolean("del");
            node.state = State.valueOf(json.getString("s"));
            return node;
        }

        @Nullable
        private static Hash hash(JSONObject json, String key) throws Exception {
            return json.has(key) ? new Hash(Base16.decode(json.getString(key))) : null;
        }

        JSONObject toJson(String type, @Nullable Hash hash, @Nullable Hash attributes, @Nullable Hash forks) {
            JSONObject json = new JSONObject();
            // The name is copied byte by byte; its size is narrowed to int.
            byte[] nameBytes = new byte[(int) name.size()];
            for (int i = 0; i < nameBytes.length; i++) {
                nameBytes[i] = name.get(i);
            }
            // names are bytes, which need not be valid text
            json.put("n", Base16.encode(nameBytes));
            json.put("t", type);
            json.put("del", deleted);
            json.put("s", state.name());
            if (hash != null) {
                json.put("h", hash.toString());
            }
            if (attributes != null) {
                json.put("a", attributes.toString());
            }
            if (forks != null) {
                json.put("f", forks.toString());
            }
            return json;
        }

        @Override
        public String toString() {
            return getType() + "->" + name + (deleted ? " (deleted)" : "");
        }
    }

    /**
     * A leaf which refers to a blob node.
     */
    public static final class TreeNodeBlob extends TreeNode {
        private final Hash blob;
        @Nullable
        private final Hash attributes;
        @Nullable
        private final Hash forks;

        TreeNodeBlob(Name name, Hash blob, @Nullable Hash attributes, @Nullable Hash forks) {
            super(name);
            this.blob = blob;
            this.attributes = attributes;
            this.forks = forks;
        }

        public static TreeNodeBlob createBlob(Name name, Hash blob, @Nullable Hash attributes, @Nullable Hash forks) {
            return new TreeNodeBlob(name, blob, attributes, forks);
        }

        public static TreeNodeBlob createBlob(TreeEntry entry) {
            return new TreeNodeBlob(entry.getName(), entry.getObject(), entry.getAttributes(), entry.getForks());
        }

        public Hash getBlob() {
            return blob;
        }

        @Nullable
        public Hash getAttributes() {
            return attributes;
        }

        @Nullable
        public Hash getForks() {
            return forks;
        }

        @Override
        public TreeEntryType getType() {
            return TreeEntryType.Blob;
        }

        @Override
        public TreeNode clone(Name name) {
            TreeNodeBlob copy = new TreeNodeBlob(name, blob, attributes, forks);
            copyFlags(copy);
            return copy;
        }

        @Override
        public String getRevision() {
            // Probe nodes made by getChild and remove have a null blob and give an empty revision.
            return blob == null ? "" : blob.toString();
        }

        @Override
        JSONObject toJson() {
            return toJson("b", blob, attributes, forks);
        }
    }

    /**
     * A directory node.
     */
    public static abstract class TreeNodeDir extends TreeNode {

        TreeNodeDir(Name name) {
            super(name);
        }

        /**
         * The sorted children including deleted markers, loaded on demand.
         */
        abstract BinaryArrayList<TreeNode> children() throws IOException;

        @Nullable
        abstract Hash getAttributes();

        @Nullable
        abstract Hash getForks();

        /**
         * The hash of the stored tree, if this directory is known to be unchanged since it was
         * loaded; otherwise null.
         */
        @Nullable
        abstract Hash getUnchangedHash();

        @Override
        public TreeEntryType getType() {
            return TreeEntryType.Tree;
        }

        /**
         * All children, including those marked as deleted.
         */
        public List<TreeNode> getChildren() throws IOException {
            BinaryArrayList<TreeNode> children = children();
            List<TreeNode> res = new ArrayList<>(children.size());
            for (int i = 0; i < children.size(); i++) {
                res.add(children.get(i));
            }
            return res;
        }

        @Nullable
        public TreeNode getChild(Name name) throws IOException {
            // Looks up by name with a throwaway blob whose hashes are null; ENTRY_COMPARATOR
            // compares names only, so it matches a child of any type, deleted ones included.
            return children().getElement(new TreeNodeBlob(name, null, null, null));
        }

        /**
         * Adds the node or replaces the child of the same name.
         */
        public void putEntry(TreeNode node) throws IOException {
            // Works on unread lazy directories as well, but calling children() reads them, so they
            // count as changed afterwards.
            children().putElement(node);
        }

        @Nullable
        public TreeNode remove(Name name) throws IOException {
            // Drops the entry entirely, unlike markDeleted, which keeps it as a marker for
            // mergeTree.
            return children().removeElement(new TreeNodeBlob(name, null, null, null));
        }

        /**
         * Does nothing when no child has that name; to mark a path that is not there, put a node
         * first and then flag it.
         */
        public void markDeleted(Name name, boolean deleted) throws IOException {
            TreeNode child = getChild(name);
            if (child != null) {
                child.setDeleted(deleted);
            }
        }

        /**
         * Resolves a path relative to this directory; the empty path is this directory. Returns
         * null if an element is missing or is not a directory on the way.
         */
        @Nullable
        public TreeNode getFromTree(NamePath path) throws IOException {
            TreeNode current = this;
            // E.g. for path a/b, a must be a directory child of this one, and then b is looked up
            // in it; deleted children are still found.
            for (int i = 0; i < path.size(); i++) {
                if (!(current instanceof TreeNodeDir)) {
                    return null;
                }
                current = ((TreeNodeDir) current).getChild(path.get(i));
                if (current == null) {
                    return null;
                }
            }
            return current;
        }

        /**
         * Visits the children which are not deleted, until the visitor returns false.
         */
        public void forEach(MergeTreeVisitOption option, ExceptionalFunction<Boolean, TreeNode, IOException> visitor) throws IOException {
            visit(option, visitor);
        }

        /**
         * Returns false once the visitor stops, so the stop passes up through every level of the
         * recursion; a deleted directory is skipped together with everything below it.
         */
        private boolean visit(MergeTreeVisitOption option, ExceptionalFunction<Boolean, TreeNode, IOException> visitor) throws IOException {
            for (TreeNode child : getChildren()) {
                if (child.isDeleted()) {
                    continue;
                }
                if (!visitor.apply(child)) {
                    return false;
                }
                if (option == MergeTreeVisitOption.DeepAll && child instanceof TreeNodeDir) {
                    if (!((TreeNodeDir) child).visit(option, visitor)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Applies the other tree onto this one: its blobs replace ours, its directories are merged
         * recursively or added, and its deleted nodes remove ours.
         */
        public void mergeTree(TreeNodeDir other) throws IOException {
            for (TreeNode theirs : other.getChildren()) {
                TreeNode ours = getChild(theirs.getName());
                // A deleted transient directory only carries markers for its children, so it is
                // merged into our directory and never removes it; if ours is not a directory,
                // nothing happens.
                if (theirs.isDeleted()) {
                    if (theirs instanceof TreeNodeDir && theirs.getState() == State.TRANSIENT) {
                        if (ours instanceof TreeNodeDir) {
                            ((TreeNodeDir) ours).mergeTree((TreeNodeDir) theirs);
                        }
                    } else if (ours != null) {
                        // Any other deleted node removes ours, whatever the type of ours.
                        remove(theirs.getName());
                    }
                } else if (theirs instanceof TreeNodeDir) {
                    // Ours is merged into only when it is a live directory; a deleted or
                    // non-directory entry is replaced by a copy of theirs.
                    if (ours instanceof TreeNodeDir && !ours.isDeleted()) {
                        ((TreeNodeDir) ours).mergeTree((TreeNodeDir) theirs);
                    } else {
                        TreeNode copy = theirs.clone(theirs.getName());
                        // The copy is made persistent, so a transient directory that arrives here
                        // becomes a real entry.
                        copy.setState(State.PERSISTENT);
                        putEntry(copy);
                    }
                } else {
                    // A blob replaces ours by a copy, so later flag changes in the other tree do
                    // not reach this one.
                    putEntry(theirs.clone(theirs.getName()));
                }
            }
        }

        /**
         * Maps the path of this directory and of every node below it (deleted ones excluded) to
         * the node.
         */
        public Map<NamePath, TreeNode> flatten(NamePath path) throws IOException {
            // LinkedHashMap keeps the depth-first order, with each directory before its children
            // and the start path first.
            Map<NamePath, TreeNode> res = new LinkedHashMap<>();
            res.put(path, this);
            flattenInto(path, res);
            return res;
        }

        private void flattenInto(NamePath path, Map<NamePath, TreeNode> res) throws IOException {
            for (TreeNode child : getChildren()) {
                if (child.isDeleted()) {
                    continue;
                }
                NamePath p = path.getChild(child.getName());
                res.put(p, child);
                if (child instanceof TreeNodeDir) {
                    ((TreeNodeDir) child).flattenInto(p, res);
                }
            }
        }

        /**
         * Lists every node below this directory with the given status.
         */
        public List<FlatEntry> flatten(NamePath path, TreeEntryStatus status) throws IOException {
            List<FlatEntry> res = new ArrayList<>();
            for (Map.Entry<NamePath, TreeNode> e : flatten(path).entrySet()) {
                // Skips this directory itself, which flatten(path) always puts first; the test is
                // by identity.
                if (e.getValue() != this) {
                    res.add(new FlatEntry(e.getKey(), e.getValue(), status));
                }
            }
            return res;
        }

        /**
         * Compares this (newer) directory with the other (older) one: paths only here are Added,
         * paths only there are Removed, blobs with another content are Modified.
         */
        public List<FlatEntry> diff(NamePath path, TreeNodeDir other) throws IOException {
            List<FlatEntry> res = new ArrayList<>();
            // Two unread lazy directories with the same stored hash have equal content, so neither
            // is read; once either has been read its hash is null and the full comparison runs.
            Hash ourHash = getUnchangedHash();
            if (ourHash != null && ourHash.equals(other.getUnchangedHash())) {
                return res;
            }
            // Their live children by name; each match is removed, so whatever is left at the end
            // exists only there.
            Map<Name, TreeNode> theirs = new LinkedHashMap<>();
            for (TreeNode n : other.getChildren()) {
                if (!n.isDeleted()) {
                    theirs.put(n.getName(), n);
                }
            }
            for (TreeNode ours : getChildren()) {
                if (ours.isDeleted()) {
                    continue;
                }
                NamePath p = path.getChild(ours.getName());
                TreeNode old = theirs.remove(ours.getName());
                if (old == null) {
                    addAll(res, p, ours, TreeEntryStatus.Added);
                } else if (ours instanceof TreeNodeBlob && old instanceof TreeNodeBlob) {
                    if (!equal(((TreeNodeBlob) ours).getBlob(), ((TreeNodeBlob) old).getBlob())) {
                        res.add(new FlatEntry(p, ours, TreeEntryStatus.Modified));
                    }
                } else if (ours instanceof TreeNodeDir && old instanceof TreeNodeDir) {
                    res.addAll(((TreeNodeDir) ours).diff(p, (TreeNodeDir) old));
                } else {
                    addAll(res, p, old, TreeEntryStatus.Removed);
                    addAll(res, p, ours, TreeEntryStatus.Added);
                }
            }
            for (TreeNode old : theirs.values()) {
                addAll(res, path.getChild(old.getName()), old, TreeEntryStatus.Removed);
            }
            return res;
        }

        /**
         * Adds the node and, for a directory, every live descendant, all with the same status.
         */
        private static void addAll(List<FlatEntry> res, NamePath path, TreeNode node, TreeEntryStatus status) throws IOException {
            res.add(new FlatEntry(path, node, status));
            if (node instanceof TreeNodeDir) {
                res.addAll(((TreeNodeDir) node).flatten(path, status));
            }
        }

        private static boolean equal(@Nullable Hash a, @Nullable Hash b) {
            return a == null ? b == null : a.equals(b);
        }

        /**
         * Writes this directory (and changed subdirectories) as tree nodes and returns its hash.
         */
        Hash write(VolumeWriteable volume) throws IOException {
            // An unread lazy directory is stored already, so its hash is returned without writing
            // anything.
            Hash unchanged = getUnchangedHash();
            if (unchanged != null) {
                return unchanged;
            }
            List<TreeEntry> entries = new ArrayList<>();
            for (TreeNode child : getChildren()) {
                if (child.isDeleted()) {
                    continue;
                }
                // Deleted markers are dropped; subdirectories are written first because their
                // hashes go into this tree's entries.
                if (child instanceof TreeNodeBlob) {
                    TreeNodeBlob b = (TreeNodeBlob) child;
                    entries.add(TreeEntry.createBlob(b.getName(), b.getBlob(), b.getAttributes(), b.getForks()));
                } else {
                    TreeNodeDir d = (TreeNodeDir) child;
                    entries.add(TreeEntry.createTree(d.getName(), d.write(volume), d.getAttributes(), d.getForks()));
                }
            }
            // The directory's own attributes and forks are not part of this node; the parent puts
            // them into its entry.
            NodeTree node = volume.writeTree(Tree.createImmutable(entries));
            return node.getHash();
        }

        JSONObject toJsonDir() throws IOException {
            JSONObject json = toJson("d", null, getAttributes(), getForks());
            JSONArray arr = new JSONArray();
            for (TreeNode child : getChildren()) {
                arr.put(child.toJson());
            }
            json.put("c", arr);
            return json;
        }

        TreeNodeDirEager copyEager(Name name) throws IOException {
            TreeNodeDirEager copy = new TreeNodeDirEager(name, getAttributes(), getForks());
            copyFlags(copy);
            for (TreeNode child : getChildren()) {
                copy.children().putElement(child.clone(child.getName()));
            }
            return copy;
        }
    }

    /**
     * A directory which holds its children in memory.
     */
    public static final class TreeNodeDirEager extends TreeNodeDir {
        /**
         * Kept sorted by name through ENTRY_COMPARATOR.
         */
        private final BinaryArrayList<TreeNode> children = new BinaryArrayList<>(new ArrayList<>(), ENTRY_COMPARATOR);
        @Nullable
        private final Hash attributes;
        @Nullable
        private final Hash forks;

        public TreeNodeDirEager(Name name) {
            this(name, null, null);
        }

        TreeNodeDirEager(Name name, @Nullable Hash attributes, @Nullable Hash forks) {
            super(name);
            this.attributes = attributes;
            this.forks = forks;
        }

        @Override
        BinaryArrayList<TreeNode> children() {
            return children;
        }

        @Nullable
        @Override
        Hash getAttributes() {
            return attributes;
        }

        @Nullable
        @Override
        Hash getForks() {
            return forks;
        }

        @Nullable
        @Override
        Hash getUnchangedHash() {
            // Always null, so an eager directory is always written again and is never skipped by
            // diff.
            return null;
        }

        @Override
        public TreeNode clone(Name name) throws IOException {
            return copyEager(name);
        }

        @Override
        public String getRevision() {
            return "";
        }

        @Override
        JSONObject toJson() throws IOException {
            return toJsonDir();
        }
    }

    /**
     * A directory of a stored tree node, whose children are read on first use. Once read, the
     * directory counts as changed, since the children may be modified in place.
     */
    public static final class TreeNodeDirLazy extends TreeNodeDir {
        private final NodeReader reader;
        private final Hash treeHash;
        @Nullable
        private final Hash attributes;
        @Nullable
        private final Hash forks;
        /**
         * Null until the first read; afterwards the directory counts as changed for write, diff,
         * clone, getRevision and toJson.
         */
        private BinaryArrayList<TreeNode> children;

        public TreeNodeDirLazy(NodeReader reader, Hash treeHash, Name name, @Nullable Hash attributes, @Nullable Hash forks) {
            super(name);
            this.reader = reader;
            this.treeHash = treeHash;
            this.attributes = attributes;
            this.forks = forks;
        }

        public Hash getLazyTreeHash() {
            return treeHash;
        }

        @Override
        BinaryArrayList<TreeNode> children() throws IOException {
            if (children == null) {
                // A missing node or a node that is not a tree fails here, on first access, not
                // when the directory is created.
                Node node = reader.readNode(treeHash);
                if (node == null) {
                    throw new NodeNotFoundException(treeHash);
                }
                if (!(node instanceof NodeTree)) {
                    throw new WrongNodeTypeException(NodeType.Tree, node.getType());
                }
                // Wraps the entries of the stored tree node as this directory's child list.
                children = LazyBinaryConverterList.wrap(reader, ((NodeTree) node).getTree().getEntriesInternal());
            }
            return children;
        }

        @Nullable
        @Override
        Hash getAttributes() {
            return attributes;
        }

        @Nullable
        @Override
        Hash getForks() {
            return forks;
        }

        @Nullable
        @Override
        Hash getUnchangedHash() {
            return children == null ? treeHash : null;
        }

        @Override
        public TreeNode clone(Name name) throws IOException {
            if (children == null) {
                // An unread directory is copied by its hash alone, without reading it.
                TreeNodeDirLazy copy = new TreeNodeDirLazy(reader, treeHash, name, attributes, forks);
                copyFlags(copy);
                return copy;
            }
            // Once read, the copy is eager and deep, since the children may have been changed in
            // place.
            return copyEager(name);
        }

        @Override
        public String getRevision() {
            return children == null ? treeHash.toString() : "";
        }

        @Override
        JSONObject toJson() throws IOException {
            // Unread directories are saved as type l with their hash, and fromJson recreates them
            // lazily.
            if (children == null) {
                return toJson("l", treeHash, attributes, forks);
            }
            return toJsonDir();
        }
    }
}
