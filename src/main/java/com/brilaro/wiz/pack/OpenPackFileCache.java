package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * The {@link OpenPackFileCache} handles opening and closing many pack files at once. For that purpose,
 * a thread-safe cache keeps and evicts active open pack files.
 *
 * Note: the amount of allowed opened pack files is configurable.
 */
public final class OpenPackFileCache {
    private final ReentrantReadWriteLock openPackFilesLock = new ReentrantReadWriteLock();
    private final Map<String, PackFileReader> openPackFiles = new HashMap<>();
    private final Options options;
    private final File root;

    public OpenPackFileCache(File root, Options options) {
        this.options = options;
        this.root = root;
    }

    public void evict() {
        // The write lock keeps readers from using a reader while it is being closed.
        openPackFilesLock.writeLock().lock();
        try {
            for (PackFileReader value : openPackFiles.values()) {
                try {
                    value.close();
                } catch (IOException e) {
                    // A failed close is logged and skipped, so the remaining readers are still
                    // closed and the map is still cleared.
                    LoggerFactory.getLogger(getClass()).warn("failed to close {}. Reason: {}", value, e);
                }
            }

            openPackFiles.clear();
        } finally {
            openPackFilesLock.writeLock().unlock();
        }
    }

    public Node readFromPackFile(File packFile, Hash hash) throws IOException {
        return readFromPackFile("packs/" + packFile.getParentFile().getName() + "/" + packFile.getName(), hash);
    }

    /**
     * Note: relative path need to be resolved to the walker root, not to the current directory.
     */
    public Node readFromPackFile(String relativeFilePath, Hash hash) throws IOException {
        // detect if the pack file is already open. If so, reuse it
        {
            // This is the fast path: concurrent readers share the read lock, and the returned
            // reader synchronizes its own file access.
            openPackFilesLock.readLock().lock();
            try {
                PackFileReader openPackFile = openPackFiles.get(relativeFilePath);
                if (openPackFile != null) {
                    return openPackFile.readNode(hash);
                }
            } finally {
                openPackFilesLock.readLock().unlock();
            }
        }

        // if reached, there is no such open pack file, so create it
        openPackFilesLock.writeLock().lock();
        try {
            // another thread may have opened it in the meantime
            PackFileReader alreadyOpened = openPackFiles.get(relativeFilePath);
            if (alreadyOpened != null) {
                return alreadyOpened.readNode(hash);
            }
            // The size is checked before each insert, so the map holds at most
            // getMaxOpenPackFiles() entries, or one entry if that limit is zero or less.
            if (openPackFiles.size() >= options.getMaxOpenPackFiles()) {
                // simplest eviction: select random and eject some
                String keyToEject = new ArrayList<>(openPackFiles.keySet()).get((int) (Math.random() * openPackFiles.size()));
                // If close throws, the entry has already been removed, and the exception
                // propagates without the new file being opened.
                openPackFiles.remove(keyToEject).close();
            }
            File file = new File(root, relativeFilePath);
            // If opening fails, nothing is added to the map and the exception reaches the caller.
            PackFileReader packFileWalker = PackFileReader.open(options, file);
            openPackFiles.put(relativeFilePath, packFileWalker);
            return packFileWalker.readNode(hash);
        } finally {
            openPackFilesLock.writeLock().unlock();
        }
    }

    public RawNode readFromPackFile(File packFile, Hash hash, @Nullable RawNode raw) throws IOException {
        return readFromPackFile("packs/" + packFile.getParentFile().getName() + "/" + packFile.getName(), hash, raw);
    }

    /**
     * This is the same lookup, open and evict sequence as the Node overload, but it reads a raw
     * node into the optional reuse instance.
     */
    public RawNode readFromPackFile(String relativeFilePath, Hash hash, @Nullable RawNode raw) throws IOException {
        // detect if the pack file is already open. If so, reuse it
        {
            openPackFilesLock.readLock().lock();
            try {
                PackFileReader openPackFile = openPackFiles.get(relativeFilePath);
                if (openPackFile != null) {
                    return openPackFile.readRaw(hash, raw);
                }
            } finally {
                openPackFilesLock.readLock().unlock();
            }
        }

        // if reached, there is no such open pack file, so create it
        openPackFilesLock.writeLock().lock();
        try {
            // another thread may have opened it in the meantime
            PackFileReader alreadyOpened = openPackFiles.get(relativeFilePath);
            if (alreadyOpened != null) {
                return alreadyOpened.readRaw(hash, raw);
            }
            if (openPackFiles.size() >= options.getMaxOpenPackFiles()) {
                // simplest eviction: select random and eject some
                String keyToEject = new ArrayList<>(openPackFiles.keySet()).get((int) (Math.random() * openPackFiles.size()));
                openPackFiles.remove(keyToEject).close();
            }
            File file = new File(root, relativeFilePath);
            PackFileReader packFileWalker = PackFileReader.open(options, file);
            openPackFiles.put(relativeFilePath, packFileWalker);
            return packFileWalker.readRaw(hash, raw);
        } finally {
            openPackFilesLock.writeLock().unlock();
        }
    }

    /**
     * This is the same sequence again for stat reads, and it has no File-based convenience
     * overload.
     */
    public StatNode readFromPackFile(String relativeFilePath, Hash hash, @Nullable StatNode stat) throws IOException {
        // detect if the pack file is already open. If so, reuse it
        {
            openPackFilesLock.readLock().lock();
            try {
                PackFileReader openPackFile = openPackFiles.get(relativeFilePath);
                if (openPackFile != null) {
                    return openPackFile.readStat(hash, stat);
                }
            } finally {
                openPackFilesLock.readLock().unlock();
            }
        }

        // if reached, there is no such open pack file, so create it
        openPackFilesLock.writeLock().lock();
        try {
            // another thread may have opened it in the meantime
            PackFileReader alreadyOpened = openPackFiles.get(relativeFilePath);
            if (alreadyOpened != null) {
                return alreadyOpened.readStat(hash, stat);
            }
            if (openPackFiles.size() >= options.getMaxOpenPackFiles()) {
                // simplest eviction: select random and eject some
                String keyToEject = new ArrayList<>(openPackFiles.keySet()).get((int) (Math.random() * openPackFiles.size()));
                openPackFiles.remove(keyToEject).close();
            }
            File file = new File(root, relativeFilePath);
            PackFileReader packFileWalker = PackFileReader.open(options, file);
            openPackFiles.put(relativeFilePath, packFileWalker);
            return packFileWalker.readStat(hash, stat);
        } finally {
            openPackFilesLock.writeLock().unlock();
        }
    }

    /**
     * Acquires the write lock of this cache, which excludes all readers of the open pack files.
     */
    public void lockWrite(){
        // This blocks every read through this cache until unlockWrite is called from the same
        // thread, and each call must be paired with exactly one unlock.
        openPackFilesLock.writeLock().lock();
    }

    public void unlockWrite(){
        openPackFilesLock.writeLock().unlock();
    }
}
