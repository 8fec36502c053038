/*
 * Reads nodes from one pack file opened for random access: a hash is looked up in the file's
 * NodeIndex, the file is positioned at the entry's offset, and FactoryNodes parses from there. The
 * index is loaded on first use and cached in lazyIndex until evictIndex or close clears it; after
 * that, the next lookup reads it again. The shared file position and lazyIndex are guarded by the
 * monitor of nodes. readNode goes through the ARC from the options, with internalDelegate as the
 * reader, while readStat and readRaw call the delegate directly.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;

import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.ThreadSafe;

/**
 * A {@link PackFileReader} reads nodes from a pack file through a {@link RandomAccess} file. The index of the
 * pack file is only read when really needed and kept until it is evicted or the reader is closed.
 */
public final class PackFileReader implements NodeReader, ThreadSafe {
    private final Options options;
    private final RandomAccess file;
    private final FactoryNodes nodes;
    /**
     * Null until getIndex first loads it; it is read and reset only while holding the nodes
     * monitor.
     */
    private NodeIndex lazyIndex;

    private PackFileReader(Options options, RandomAccess file) {
        this.options = options;
        this.file = file;
        this.nodes = new FactoryNodes(options);
    }

    /**
     * A non-null lazyIndex spares the first lookup from reading the index out of file; passing
     * null gives the same lazy loading as open.
     */
    private PackFileReader(Options options, RandomAccess file, NodeIndex lazyIndex) {
        this(options, file);
        this.lazyIndex = lazyIndex;
    }


    public static boolean isPackFile(Options options, File packFile) {
        // Files shorter than 20 bytes are rejected without being opened.
        if (packFile.length() < 20) {
            return false;
        }

        try {
            PackFileReader packFileReader = PackFileReader.open(options, packFile);
            try {
                // Loading the index is the test. Any exception on open or read is logged as a
                // warning and makes the result false, and an opened reader is closed either way.
                packFileReader.getIndex(); // just dry run
            } finally {
                packFileReader.close();
            }
            return true;
        } catch (Exception e) {
            LoggerFactory.getLogger(PackFileReader.class).warn("not a pack file {}: {}", packFile, e.getMessage());
        }

        return false;
    }

    public static PackFileReader open(Options options, File file) throws IOException {
        RandomAccess raf = Streams.openRandomAccessFile(file, Streams.OpenMode.R);
        return new PackFileReader(options, raf);
    }

    public static PackFileReader create(Options options, RandomAccess file, NodeIndex lazyIndex) throws IOException {
        return new PackFileReader(options, file, lazyIndex);
    }

    public Hash getEntriesHash() throws IOException {
        return getIndex().getEntriesHash();
    }

    public long getCount() throws IOException {
        return getIndex().getEntries();
    }

    public void close() throws IOException {
        file.close();
        synchronized (nodes) {
            lazyIndex = null;
        }
    }

    private NodeIndex getIndex() throws IOException {
        // Loading and caching happen inside the nodes monitor, so a second caller waits and then
        // sees the index already loaded instead of reading it again.
        synchronized (nodes) {
            if (lazyIndex == null) {
                lazyIndex = NodeIndex.read(options, file);
            }

            return lazyIndex;
        }
    }

    public void evictIndex() {
        synchronized (nodes) {
            lazyIndex = null;
        }
    }

    @Nullable
    @Override
    public NodeType getType(Hash hash) throws IOException {
        // Null when the hash has no entry in this pack's index.
        NodeIndex.IndexEntry indexEntry = getIndex().get(hash);
        if (indexEntry == null) {
            return null;
        }

        return indexEntry.getType();
    }

    @Nullable
    @Override
    public Node readNode(Hash hash) throws IOException {
        // The lookup is handed to the ARC obtained from options, with internalDelegate as the
        // reader it is given for this file.
        return options.getARC().getNode(hash, internalDelegate);
    }

    private final NodeReader internalDelegate = new NodeReader() {
        @Nullable
        @Override
        public NodeType getType(Hash hash) throws IOException {
            return PackFileReader.this.getType(hash);
        }

        @Nullable
        @Override
        public Node readNode(Hash hash) throws IOException {
            // The monitor spans the index lookup, setPosition and parse because the RandomAccess
            // position is shared. Without it, another thread could move the position between the
            // seek and the read.
            synchronized (nodes) {
                NodeIndex.IndexEntry indexEntry = getIndex().get(hash);
                if (indexEntry == null) {
                    return null;
                }

                file.setPosition(indexEntry.getOffset());
                return nodes.parse(file);
            }
        }

        @Nullable
        @Override
        public StatNode readStat(Hash hash, StatNode stat) throws IOException {
            synchronized (nodes) {
                NodeIndex.IndexEntry indexEntry = getIndex().get(hash);
                if (indexEntry == null) {
                    return null;
                }

                file.setPosition(indexEntry.getOffset());
                return nodes.parseStat(file, stat);
            }
        }

        @Nullable
        @Override
        public RawNode readRaw(Hash hash, @Nullable RawNode raw) throws IOException {
            synchronized (nodes) {
                NodeIndex.IndexEntry indexEntry = getIndex().get(hash);
                if (indexEntry == null) {
                    return null;
                }

                file.setPosition(indexEntry.getOffset());
                return nodes.parseRaw(file, raw);
            }
        }
    };

    @Nullable
    @Override
    public StatNode readStat(Hash hash, @Nullable StatNode stat) throws IOException {
        return internalDelegate.readStat(hash, stat);
    }

    /**
     * Reads at the offset stored in the pack entry without consulting this reader's index. When
     * blob checksum validation is enabled, the parsed node's hash must equal the entry's hash;
     * otherwise ChecksumMismatchException carries the expected hash, then the actual one.
     */
    public Node readNode(MasterIndex.FPackEntry pe) throws IOException, ChecksumMismatchException {
        synchronized (nodes) {
            file.setPosition(pe.getEntry().getOffset());
            Node node = nodes.parse(file);
            if (options.isValidateBlobChecksums() && !node.getHash().equals(pe.getEntry().getHash())) {
                throw new ChecksumMismatchException(pe.getEntry().getHash(), node.getHash());
            }

            return node;
        }
    }

    @Nullable
    @Override
    public RawNode readRaw(Hash hash, @Nullable RawNode raw) throws IOException {
        return internalDelegate.readRaw(hash, raw);
    }


    /**
     * Iterates over every entry of the index until the visitor returns {@link VisitResult#Terminate}.
     */
    public void forEach(ExceptionalFunction<VisitResult, NodeIndex.IndexEntry, IOException> visitor) throws IOException {
        // Visiting runs outside the nodes monitor and stops at the first Terminate or after the
        // last entry.
        Iterator<NodeIndex.IndexEntry> iterator = getIndex().iterator();
        while (iterator.hasNext()) {
            if (visitor.apply(iterator.next()) == VisitResult.Terminate) {
                return;
            }
        }
    }

}
