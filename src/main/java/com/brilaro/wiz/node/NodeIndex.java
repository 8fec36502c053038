/*
 * Reads and writes the index node that closes a pack file. Readers locate it from the file end:
 * findStart reads the total index length from the last 8 bytes, checks it against a minimum size,
 * and seeks to size minus that length. FactoryNodes then parses the node there. onWrite emits the
 * entries hash, a long count and fixed-size entries, and onWriteInvariant appends the total node
 * length that findStart depends on. Lookups go through a BinaryArrayList ordered by CMP, which
 * compares hashes only.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import io.RandomAccess;
import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nullable;

import std.BinaryArrayList;

/**
 * The index is the last node of a pack file: the chained hash of all entries, followed by the
 * entries sorted by hash (hash, type, flags, offset of the node in the pack file).
 * <p>
 * Its invariant part is the total byte length of the index node, which is the last long of the
 * pack file, so the index can be found from the end of the file.
 */
public class NodeIndex extends AbsNode implements Iterable<NodeIndex.IndexEntry> {
    /**
     * Orders and matches entries by hash alone, which lets a query entry with only a hash find the
     * full entry.
     */
    public static final Comparator<IndexEntry> CMP = (a, b) -> a.getHash().compareTo(b.getHash());
    /**
     * This is a bit position, not a mask; the deleted mask is 1 << 0, which equals 1.
     */
    private static final int FLAG_DELETED = 0;

    private Hash entriesHash;
    /**
     * Kept in hash order under CMP; get depends on that order for its lookup.
     */
    private BinaryArrayList<IndexEntry> entries;

    void initIndex(Hash entriesHash, BinaryArrayList<IndexEntry> entries) {
        this.entriesHash = entriesHash;
        this.entries = entries;
    }

    public static BinaryArrayList<IndexEntry> createEmpty() {
        return new BinaryArrayList<>(new ArrayList<>(), CMP);
    }

    /**
     * Reads the index of the given pack file.
     */
    public static NodeIndex read(Options options, File packFile) throws IOException {
        RandomAccess ra = Streams.openRandomAccessFile(packFile, Streams.OpenMode.R);
        try {
            return read(options, ra);
        } finally {
            // The file is closed in finally, so it is also released when parsing throws.
            ra.close();
        }
    }

    /**
     * Reads the index from the end of the given pack file. The position is left behind the index.
     */
    public static NodeIndex read(Options options, RandomAccess file) throws IOException {
        long start = findStart(options, file);
        file.setPosition(start);
        // Parsing starts at the computed offset; if the bytes there form a node of another type,
        // the read fails below.
        Node node = new FactoryNodes(options).parse(file);
        if (!(node instanceof NodeIndex)) {
            throw new IOException("pack file has no index node but " + node.getType());
        }
        return (NodeIndex) node;
    }

    /**
     * Positions the file directly behind the type byte of the index node, i.e. one byte after the
     * start of the index node.
     */
    public static void seekToStartOfIndex(Options options, RandomAccess file) throws IOException {
        long start = findStart(options, file);
        file.setPosition(start);
        // Consumes only the type byte, so the position ends up one byte past the index start.
        if (NodeType.fromId(file.readByte()) != NodeType.Index) {
            throw new IOException("no index node at " + start);
        }
    }

    private static long findStart(Options options, RandomAccess file) throws IOException {
        file.seek(0, RandomAccess.Origin.SEEK_END);
        long size = file.getPosition();
        // magic, version, minimal index node
        int hashLen = options.getHashAlgorithm().getSize();
        // Smallest possible index node: type 1, hash, size 4, compression 1, entries hash, count
        // 8, invariant length 4 and trailer 8. With 32-byte hashes this is 90 bytes, and the extra
        // 8 in the next check requires files of at least 98 bytes.
        long minIndex = 1 + hashLen + 4 + 1 + hashLen + 8 + 4 + 8;
        if (size < 8 + minIndex) {
            throw new IOException("file too short for a pack file: " + size);
        }
        file.setPosition(size - 8);
        long len = file.readLong();
        // The stored length counts the whole index node, trailer included, and must leave the
        // first 8 bytes of the file outside it.
        if (len < minIndex || len > size - 8) {
            throw new IOException("invalid index length: " + len);
        }
        // Example: a 1000-byte file ending in length 90 puts the index node at offset 910.
        return size - len;
    }

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        Streams.writeBytes(output, entriesHash);
        // The count is written as a long, and onRead reads it back the same way.
        output.writeLong(entries.size());
        for (IndexEntry e : entries) {
            Streams.writeBytes(output, e.getHash());
            output.writeByte(e.getType().getId());
            output.writeByte(e.getFlags());
            output.writeLong(e.getOffset());
        }
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        int hashLen = getOptions().getHashAlgorithm().getSize();
        entriesHash = new Hash(readBytes(input, hashLen));
        long count = input.readLong();
        // Each entry takes hashLen + 10 bytes (type 1, flags 1, offset 8) after the entries hash
        // and the count. With 32-byte hashes and 2 entries, len must be 124.
        if (count < 0 || count * (hashLen + 10) + hashLen + 8 != len) {
            throw new IOException("invalid index entry count: " + count);
        }
        ArrayList<IndexEntry> list = new ArrayList<>((int) count);
        for (long i = 0; i < count; i++) {
            Hash h = new Hash(readBytes(input, hashLen));
            NodeType type = NodeType.fromId(input.readByte());
            byte flags = input.readByte();
            long offset = input.readLong();
            list.add(new IndexEntry(h, type, offset, flags));
        }
        // File order is kept as is, so lookups by CMP depend on the entries having been written
        // sorted by hash.
        entries = BinaryArrayList.wrap(list, CMP);
    }

    private static byte[] readBytes(DataInput in, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    @Override
    protected boolean hasInvariantData() {
        return true;
    }

    @Override
    protected void onWriteInvariant(DataOutput output) throws IOException {
        // type, hash, size, compression (always None), payload, invariant length, invariant
        long total = 1 + getOptions().getHashAlgorithm().getSize() + 4 + 1 + getSize() + 4 + 8;
        output.writeLong(total);
    }

    @Override
    protected void onReadInvariant(DataInput input, int len) throws IOException {
        if (len != 8) {
            throw new IOException("invalid index trailer length: " + len);
        }
        // The value is only skipped, because findStart has already used it to locate this node.
        input.readLong();
    }

    /**
     * The chained hash of all node hashes in write order, which also names the pack file.
     */
    public Hash getEntriesHash() {
        return entriesHash;
    }

    public long getEntries() {
        return entries.size();
    }

    @Nullable
    public IndexEntry get(Hash hash) {
        // Builds a probe entry that carries only the hash, which is enough because CMP compares
        // hashes alone.
        return entries.getElement(IndexEntry.query(hash));
    }

    /**
     * Returns a new modifiable sorted list of all entries.
     */
    public BinaryArrayList<IndexEntry> asList() {
        // Copies the entries, so changes to the returned list leave this index unchanged.
        return new BinaryArrayList<>(new ArrayList<>(entries), CMP);
    }

    @Override
    public Iterator<IndexEntry> iterator() {
        return entries.iterator();
    }

    /**
     * One entry of a pack index. Immutable.
     */
    public static final class IndexEntry {
        private final Hash hash;
        private final NodeType type;
        private final long offset;
        private final byte flags;

        public IndexEntry(Hash hash, NodeType type, long offset, boolean deleted) {
            // A deleted entry gets flags 1, and any other entry gets flags 0.
            this(hash, type, offset, (byte) (deleted ? 1 << FLAG_DELETED : 0));
        }

        public IndexEntry(Hash hash, NodeType type, long offset, byte flags) {
            this.hash = hash;
            this.type = type;
            this.offset = offset;
            this.flags = flags;
        }

        /**
         * An entry only usable to look up the given hash.
         */
        public static IndexEntry query(Hash hash) {
            // A probe entry: its null type and offset -1 make it usable only for comparison.
            return new IndexEntry(hash, null, -1, (byte) 0);
        }

        public Hash getHash() {
            return hash;
        }

        public NodeType getType() {
            return type;
        }

        public long getOffset() {
            return offset;
        }

        public byte getFlags() {
            return flags;
        }

        public boolean isDeleted() {
            return ((flags >> FLAG_DELETED) & 1) == 1;
        }

        public IndexEntry setDeleted(boolean deleted) {
            // Returns a changed copy and leaves other flag bits alone; flags 3 with deleted false
            // becomes 2.
            byte f = deleted ? (byte) (flags | (1 << FLAG_DELETED)) : (byte) (flags & ~(1 << FLAG_DELETED));
            return new IndexEntry(hash, type, offset, f);
        }

        @Override
        public String toString() {
            return hash + " " + type + " @" + offset + (isDeleted() ? " (deleted)" : "");
        }
    }
}
