/*
 * Presents a sorted list of converted elements over a source list of stored ones, converting each
 * element only when it is first read. The superclass list starts as a cache of nulls the same
 * length as the source, and get and getElement fill single slots in place. Any call that changes
 * the list or iterates it first runs fullPopulate, which converts every remaining slot and sets
 * fullyConverted. After that, all calls go straight to the superclass and the source is no longer
 * read.
 */
package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeReader;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.Panic;

/**
 * A combination between BinaryArrayList and a converter function to decouple specialized types from serialized forms.
 * Elements of the source list are converted lazily on first access; any modification converts the whole list.
 */
class LazyBinaryConverterList<T, T2> extends BinaryArrayList<T> {

    /**
     * Also maps a lookup key back to the source type, so getElement can search the source without
     * converting it.
     */
    private final LazyConverter<T2, T> converter; // T2 -> T
    private final BinaryArrayList<T2> source;
    /**
     * False until fullPopulate has filled every cache slot; the shown code only ever sets it to
     * true.
     */
    private boolean fullyConverted;

    LazyBinaryConverterList(BinaryArrayList<T2> inner, Comparator<T> cmp, LazyConverter<T2, T> converter) {
        super(inner.size(), cmp);
        this.converter = converter;
        this.source = inner;

        // One null per source element makes cache index i line up with source index i, which get
        // and getElement rely on.
        int len = inner.size();
        for (int i = 0; i < len; i++) {
            super.getInternalList().add(null); // populate lazy cache with null values, converted on demand
        }

    }

    /**
     * Builds the tree-node view of a list of entries, ordered by MergeTree.ENTRY_COMPARATOR, whose
     * directory nodes are read through nodeReader.
     */
    static BinaryArrayList<MergeTree.TreeNode> wrap(NodeReader nodeReader, BinaryArrayList<TreeEntry> nodes) {
        return new LazyBinaryConverterList<MergeTree.TreeNode, TreeEntry>(nodes, MergeTree.ENTRY_COMPARATOR, new MyConverter(nodeReader));
    }

    @Override
    public boolean add(T ts) {
        // Every mutating call converts everything first, so the superclass never sees a null slot
        // while it reorders or searches.
        fullPopulate();
        return super.add(ts);
    }

    @Nullable
    @Override
    public T putElement(T t) {
        fullPopulate();
        return super.putElement(t);
    }

    @Nullable
    @Override
    public T getElement(T name) {
        if (fullyConverted) {
            return super.getElement(name);
        }
        // search the source directly instead of converting all elements
        T2 nameConverted = converter.reverseConvert(name);
        // The index found in the source is also the cache index, because positions stay aligned
        // until a mutation triggers fullPopulate.
        int idx = source.indexOf(nameConverted);
        if (idx >= 0) {
            T e = super.get(idx);
            if (e == null) {
                // on demand map T2 -> T
                T2 inner = source.get(idx);
                T node = converter.convert(inner);
                // A matched index whose conversion yields null panics instead of being cached.
                if (node == null) {
                    throw new Panic();
                }
                // cache the converted node
                super.getInternalList().set(idx, node);
                return node;
            }
            return e;
        }
        // Not found: nothing is converted and null is returned.
        return null;
    }

    @Nullable
    @Override
    public T removeElement(T key) {
        fullPopulate();
        return super.removeElement(key);
    }

    @Override
    public T remove(int index) {
        fullPopulate();
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        fullPopulate();
        return super.remove(o);
    }

    /**
     * Converts only the slots still null, so nodes already returned by get or getElement remain
     * the same objects.
     */
    private void fullPopulate() {
        if (fullyConverted) {
            return;
        }
        int len = source.size();
        for (int i = 0; i < len; i++) {
            if (super.getInternalList().get(i) == null) {
                super.getInternalList().set(i, converter.convert(source.get(i)));
            }
        }
        fullyConverted = true;
    }

    @Override
    public Iterator<T> iterator() {
        fullPopulate();
        return super.iterator();
    }

    @Override
    public T get(int i) {
        if (fullyConverted) {
            return super.get(i);
        }
        // Before full conversion a null slot means not yet converted; the result is cached so the
        // next get returns the same object.
        T e = super.get(i);
        if (e == null) {
            e = converter.convert(source.get(i));
            super.getInternalList().set(i, e);
        }

        return e;
    }

    @Override
    public int size() {
        if (fullyConverted) {
            return super.size();
        }

        // The source size equals the cache size here, since the cache was given one slot per
        // source element.
        return source.size();
    }

    /**
     * Two-way mapping: convert turns a stored form into the working form, and reverseConvert
     * builds a stored form from a working element for lookups.
     */
    interface LazyConverter<Src, Dst> {

        @Nullable
        Dst convert(@Nullable Src src);

        @Nullable
        Src reverseConvert(@Nullable Dst dst);
    }

    static class MyConverter implements LazyConverter<TreeEntry, MergeTree.TreeNode> {

        private final NodeReader nodeReader;

        MyConverter(NodeReader nodeReader) {
            this.nodeReader = nodeReader;
        }

        @Nullable
        @Override
        public MergeTree.TreeNode convert(@Nullable TreeEntry treeEntry) {
            return convert(nodeReader, treeEntry);
        }

        @Nullable
        @Override
        public TreeEntry reverseConvert(@Nullable MergeTree.TreeNode treeNode) {
            if (treeNode == null) {
                return null;
            }
            // The hash is a lazy directory's tree hash, otherwise a blob's hash, otherwise null.
            Hash blob = treeNode instanceof MergeTree.TreeNodeBlob ? ((MergeTree.TreeNodeBlob) treeNode).getBlob() : null;
            Hash tree = treeNode instanceof MergeTree.TreeNodeDirLazy ? ((MergeTree.TreeNodeDirLazy) treeNode).getLazyTreeHash() : blob;

            // Returns a placeholder entry with no attributes or forks; it can only serve as a
            // search key, and writing it panics.
            return new TreeEntry(treeNode.getName(), treeNode.getType(), tree, null, null, true);
        }

        static MergeTree.TreeNode convert(NodeReader reader, TreeEntry treeEntry) {
            if (treeEntry == null) {
                return null;
            }

            // Blob entries become blob nodes and tree entries become lazy directory nodes that
            // load through reader; any other type, such as SymbolicLink, panics.
            switch (treeEntry.getType()) {
                case Blob:
                    return MergeTree.TreeNodeBlob.createBlob(treeEntry);
                case Tree:
                    return new MergeTree.TreeNodeDirLazy(reader, treeEntry.getObject(), treeEntry.getName(),
                            treeEntry.getAttributes(), treeEntry.getForks());
                default:
                    throw new Panic();
            }
        }
    }
}
