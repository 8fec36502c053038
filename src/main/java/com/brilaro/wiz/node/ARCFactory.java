/*
 * Builds node caches that sit between callers and a NodeReader. A lookup first checks a hash-keyed
 * map under a read lock, reads through the loader on a miss, and inserts the result under a write
 * lock. Eviction sorts entries by use count and then by last-use time and drops them from the tail
 * until 70% of the limit remains. One variant bounds the entry count; another bounds the summed
 * node sizes for a set of node types. A type-routing wrapper combines two byte-bounded caches, and
 * the null variant always reads through.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import std.Lang;

public final class ARCFactory {
    private static final ARC NULL_ARC = new NullARC();

    private ARCFactory() {
    }

    /**
     * Metadata and bulk data get separate byte budgets, so large blobs cannot evict commits and
     * trees; lookups try the metadata cache first.
     */
    public static ARC createPartionedCache(long maxCommitAndMetaSize, long maxDataSize) {
        TypeAndBytesBoundARC metaCache = new TypeAndBytesBoundARC(maxCommitAndMetaSize,
                NodeType.Commit,
                NodeType.Tree,
                NodeType.HashList);

        TypeAndBytesBoundARC dataCache = new TypeAndBytesBoundARC(maxDataSize,
                NodeType.Blob,
                NodeType.Block);
        return new TypeBoundArc(metaCache, dataCache);
    }

    public static ARC createCountBounded(int maxSize) {
        return new SimpleARC(maxSize);
    }

    public static ARC noCache() {
        return NULL_ARC;
    }

    /**
     * Shared entry holding the two values that eviction ranks by: how often a node was handed out
     * and when it was last used.
     */
    static class CacheEntry {
        private final Node node;
        private volatile long count;
        private volatile long lastUsedAt;

        CacheEntry(Node node) {
            this.node = node;
            this.lastUsedAt = System.currentTimeMillis();
        }

        boolean contains(Hash hash) {
            return node.getHash().equals(hash);
        }

        /**
         * counts the node usage as a side effect
         */
        Node getNode() {
            // Updated on every cache hit, which callers perform while holding only the read lock.
            count++;
            lastUsedAt = System.currentTimeMillis();
            return node;
        }
    }

    static final class SimpleARC implements ARC {
        private final int maxEntries;
        /**
         * Entries keeps the order used by eviction and lockupMap serves lookups; both change
         * together under the write lock.
         */
        private final ArrayList<CacheEntry> entries;
        private final ReentrantReadWriteLock lock;
        private final Map<Hash, CacheEntry> lockupMap;


        private SimpleARC(int maxEntries) {
            this.maxEntries = maxEntries;
            this.entries = new ArrayList<>(maxEntries);
            this.lock = new ReentrantReadWriteLock();
            this.lockupMap = new TreeMap<>();
        }


        @Nullable
        @Override
        public Node getNode(Hash hash, NodeReader loader) throws IOException {
            // The loader is called after the read lock is released, so a slow read does not block
            // other lookups.
            lock.readLock().lock();
            try {
                CacheEntry cacheEntry = lockupMap.get(hash);
                if (cacheEntry != null) {
                    return cacheEntry.getNode();
                }
            } finally {
                lock.readLock().unlock();
            }

            Node node = loader.readNode(hash);
            if (node == null) {
                return null;
            }

            insertNode(node);

            return node;
        }

        private void insertNode(Node node) {
            CacheEntry cacheEntry;
            lock.writeLock().lock();
            try {
                // already stored in the meantime
                if (lockupMap.containsKey(node.getHash())) {
                    return;
                }

                // evict more than just one entry
                if (maxEntries == entries.size()) {

                    // sort entries by least usage and oldest age
                    Collections.sort(entries, (o1, o2) -> {
                        int cmp = Lang.compare(o2.count, o1.count);

                        if (cmp == 0) {
                            cmp = Lang.compare(o2.lastUsedAt, o1.lastUsedAt);
                        }

                        return cmp;
                    });

                    // For example, maxEntries 10 gives toKeep 7: three entries are dropped, and
                    // after the add below the cache holds 8.
                    int toKeep = (int) (maxEntries * 0.7f);
                    while (entries.size() > toKeep) {
                        cacheEntry = entries.remove(entries.size() - 1);
                        // Keeps the map in step with the list so that evicted nodes are no longer
                        // found.
                        lockupMap.remove(cacheEntry.getNode().getHash());

                    }
                }

                cacheEntry = new CacheEntry(node);
                entries.add(cacheEntry);
                lockupMap.put(node.getHash(), cacheEntry);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void offer(Node node) {
            Hash hash = node.getHash();
            lock.readLock().lock();
            try {
                CacheEntry state = lockupMap.get(hash);

                if (state != null) {
                    return;
                }
            } finally {
                lock.readLock().unlock();
            }

            insertNode(node);
        }
    }

    /**
     * A cache which only accepts the specified NodeTypes and limits the bytes in total.
     */
    static final class TypeAndBytesBoundARC implements ARC {
        private final static boolean DEBUG = false;

        /**
         * Sum of getSize over all cached nodes; changed only under the write lock.
         */
        private long capacityCurrent;
        private final long capacityMax;
        private final ReentrantReadWriteLock lock;
        private final Map<Hash, CacheEntry> lockupMap;
        /**
         * TypeBoundArc also reads these types to decide which cache receives offers.
         */
        private final NodeType[] allowedTypes;


        private TypeAndBytesBoundARC(long capacity, NodeType... types) {
            this.capacityMax = capacity;
            this.lock = new ReentrantReadWriteLock();
            this.lockupMap = new TreeMap<>();
            this.allowedTypes = types;
        }

        @Nullable
        @Override
        public Node getNode(Hash hash, NodeReader loader) throws IOException {
            lock.readLock().lock();
            try {
                CacheEntry cacheEntry = lockupMap.get(hash);
                if (cacheEntry != null) {
                    return cacheEntry.getNode();
                }
            } finally {
                lock.readLock().unlock();
            }

            // The type is checked before the node is read so that disallowed types are never
            // loaded; returning null lets TypeBoundArc try its next cache.
            NodeType tbi = loader.getType(hash);
            if (!allowed(tbi)) {
                return null;
            }

            Node node = loader.readNode(hash);
            if (node == null) {
                return null;
            }

            boolean contains;
            lock.readLock().lock();
            try {
                // already stored in the meantime
                contains = lockupMap.containsKey(node.getHash());
            } finally {
                lock.readLock().unlock();
            }

            // If another thread cached the node meanwhile, the freshly read copy is returned
            // without inserting it.
            if (contains) {
                return node;
            }

            insertNode(node);

            return node;
        }

        private boolean allowed(NodeType tbi) {
            for (NodeType allowedType : allowedTypes) {
                if (allowedType == tbi) {
                    return true;
                }
            }

            return false;
        }

        private void insertNode(Node node) {
            // nodes larger than the whole capacity are never cached
            if (node.getSize() > capacityMax) {
                return;
            }

            CacheEntry cacheEntry;
            lock.writeLock().lock();
            try {
                // already stored in the meantime
                if (lockupMap.containsKey(node.getHash())) {
                    return;
                }

                // evict more than just one entry
                if (capacityCurrent > capacityMax) {
                    ArrayList<CacheEntry> entries = new ArrayList<>(lockupMap.values());
                    // sort entries by least usage and oldest age
                    Collections.sort(entries, (o1, o2) -> {
                        int cmp = Lang.compare(o2.count, o1.count);

                        if (cmp == 0) {
                            cmp = Lang.compare(o2.lastUsedAt, o1.lastUsedAt);
                        }

                        return cmp;
                    });

                    long toKeep = (long) (capacityMax * 0.7f);
                    // The emptiness guard stops the loop if removing every entry still leaves the
                    // total above the target.
                    while (capacityCurrent > toKeep && !entries.isEmpty()) {
                        cacheEntry = entries.remove(entries.size() - 1);
                        lockupMap.remove(cacheEntry.node.getHash());
                        capacityCurrent -= cacheEntry.node.getSize();
                    }

                }
                cacheEntry = new CacheEntry(node);
                lockupMap.put(node.getHash(), cacheEntry);
                capacityCurrent += node.getSize();
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void offer(Node node) {
            // Nodes of other types are dropped, which matches the type check in getNode.
            if (!allowed(node.getType())) {
                return;
            }

            Hash hash = node.getHash();
            lock.readLock().lock();
            try {
                CacheEntry state = lockupMap.get(hash);

                if (state != null) {
                    return;
                }
            } finally {
                lock.readLock().unlock();
            }

            insertNode(node);
        }
    }

    /**
     * Routes offers to a cache by node type and tries every cache in order for lookups.
     */
    private static final class TypeBoundArc implements ARC {
        private final HashMap<NodeType, ARC> caches;
        private final ARC[] instances;


        private TypeBoundArc(TypeAndBytesBoundARC... instances) {
            this.instances = instances;
            this.caches = new HashMap<>();

            // Each type maps to the cache that lists it; when two caches list the same type, the
            // later one wins.
            for (TypeAndBytesBoundARC instance : instances) {
                for (NodeType type : instance.allowedTypes) {
                    caches.put(type, instance);
                }
            }


        }

        /**
         * A cache mapped to several types appears once per type in instances, so a lookup can
         * consult it more than once.
         */
        private TypeBoundArc(Map<NodeType, ARC> caches) {
            this.caches = new HashMap<>(caches);
            this.instances = new ARC[caches.size()];
            List<ARC> r = new ArrayList<>(caches.values());
            for (int i = 0; i < instances.length; i++) {
                instances[i] = r.get(i);
            }

        }

        @Nullable
        @Override
        public Node getNode(Hash hash, NodeReader loader) throws IOException {
            // A sub-cache returns null both for types it does not accept and when the loader finds
            // no node.
            for (ARC instance : instances) {
                Node result = instance.getNode(hash, loader);
                if (result != null) {
                    return result;
                }
            }

            // Reached when no sub-cache returned a node, for example for a type that no cache
            // accepts; that node is read without being cached.
            return loader.readNode(hash);
        }

        @Override
        public void offer(Node node) {
            // Nodes whose type has no cache are silently not cached.
            ARC instance = caches.get(node.getType());
            if (instance != null) {
                instance.offer(node);
            }
        }
    }

    private static final class NullARC implements ARC {
        @Nullable
        @Override
        public Node getNode(Hash hash, NodeReader loader) throws IOException {
            // Every lookup goes straight to the loader, and offers are ignored.
            return loader.readNode(hash);
        }

        @Override
        public void offer(Node node) {

        }
    }

}
