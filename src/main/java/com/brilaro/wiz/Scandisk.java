/*
 * Verifies a pack file's integrity and collects statistics about it. The static fsck opens the
 * file read-only and hands it to an instance. The instance's fsck checks the four magic bytes and
 * the version, then parses every node in sequence. For each node it recomputes the hash, compares
 * it with the stored one, and counts node types, duplicate hashes and payload bytes. The final
 * index node is then checked against the offsets and hashes gathered during the scan, and
 * validateBlobStreams re-reads each blob stream the index lists, with all findings gathered in a
 * Stats object whose errors and counters decide isOk.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;

import io.Base16;
import io.RandomAccess;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Lang;

/**
 * checks consistency of pack files
 */
public final class Scandisk {

    /**
     * Only this exact version number is accepted; any other value read from the header aborts the
     * check.
     */
    private static final int VERSION = 1;
    /**
     * Expected first four bytes of every pack file, compared byte for byte before anything else is
     * read.
     */
    private static final byte[] MAGIC = new byte[]{'p', 'a', 'c', 'k'};
    private final RandomAccess file;
    private final Options options;
    /**
     * print controls the header and summary lines and verbose the per-node Ok/Fail lines; errors
     * are recorded in Stats either way, and the index, ordering and collision errors are printed
     * regardless of both flags.
     */
    private boolean print = true;
    private boolean verbose = true;
    /**
     * Parses nodes from the file and recomputes their hashes, built from the same options as this
     * instance.
     */
    private final FactoryNodes nodes;

    public Scandisk(Options options, RandomAccess file) {
        this.file = file;
        this.options = options;
        nodes = new FactoryNodes(options);
    }

    public static void fsckCommits(Options opt, File databaseDir) throws IOException {

    }



    /**
     * @param pack the pack file to check
     */
    public static Stats fsck(Options options, File pack) throws IOException {
        // Opened read-only and closed in the finally block, so the handle is released even when
        // the check throws.
        RandomAccess rac = Streams.openRandomAccessFile(pack,
                Streams.OpenMode.R);
        try{
            return new Scandisk(options,rac).fsck();
        } finally {
            rac.close();
        }

    }

    /**
     * fsck of pack files.
     */
    public Stats fsck()throws
            IOException {
        /**
         * meta files:
         * pack file format
         * | magic bytes | version | content |
         * | bytes[4,4]  | int     | bytes[n,n]
         */

        // check magic and version
        file.setPosition(0);
        // The header is four magic bytes followed by an int version; a mismatch in either throws
        // IOException before any node is read.
        byte[] magicRead = new byte[MAGIC.length];
        file.readFully(magicRead);
        if (!Arrays.equals(MAGIC, magicRead)) {
            throw new IOException("not a Pack-file: " + Base16.encode(magicRead));
        }

        int version = file.readInt();
        if (version != VERSION) {
            throw new IOException("version not supported: " + version);
        }

        // scan all nodes
        Map<NodeType, Long> nodeCounts = new HashMap<>();
        // Every node type starts at zero so the increment below never reads a missing entry and
        // the summary lists types that never occur.
        for (NodeType nt : NodeType.values()) {
            nodeCounts.put(nt, 0L);
        }

        // Counts how often each recomputed hash occurs; any count above one is reported as a
        // collision after the scan.
        Map<Hash, Long> nodeColls = new HashMap<>();

        // Maps each non-index node's stored hash to the position where it starts; if a hash
        // repeats, the later offset replaces the earlier one.
        Map<Hash, Long> offsets = new HashMap<>();
        long nodesFails = 0;

        if (print) {
            Lang.println("fsck: version {}", version);
        }
        // The total size is taken by seeking to the end and reading the position; the scan then
        // restarts right after the eight header bytes (4 magic plus 4 version).
        file.seek(0, RandomAccess.Origin.SEEK_END);
        long packSize = file.getPosition();

        if (print) {
            Lang.println("total size: {}", packSize);
        }

        file.setPosition(MAGIC.length + 4);
        long nodeCount = 0;
        NodeIndex index = null;
        // Fed with node hashes in file order so its final value can be compared with the entries
        // hash stored in the index; a different order or set of hashes would make that comparison
        // fail.
        PackFileWriter.PackFileHashCalculator hc = PackFileWriter.PackFileHashCalculator.createPack(options);
        Stats stats = new Stats();
        long bytesInBlocks = 0;
        long bytesInBlobs = 0;
        // Each parse advances the position past one node, so the loop ends once the file is
        // consumed up to the measured size.
        while (file.getPosition() < packSize) {
            // A node found after the index is reported once per extra node, but scanning
            // continues.
            if (index != null) {
                Lang.println(stats.addErr("index node should be the last node, pack is probably corrupted"));
            }
            // read node
            long offset = file.getPosition();
            Node n = nodes.parse(file);

            nodeCounts.put(n.getType(), nodeCounts.get(n.getType()) + 1);
            if (n.getType() != NodeType.Index) {
                // The hash as stored in the file is recorded here, before calculateHash below
                // replaces it with the recomputed one.
                offsets.put(n.getHash(), offset);
                hc.add(n.getHash());
            }
            Hash given = n.getHash();

            // calculateHash overwrites the node's hash, which is why the stored value was kept in
            // given first.
            nodes.calculateHash(n);
            Hash calcd = n.getHash();

            if (Lang.memcmp(given, calcd) == 0) {
                if (verbose) {
                    Lang.println("Ok: {} [{}]", n.getHash(), n.getType());
                }
            } else {
                nodesFails++;
                String msg = "Fail: checksum mismatch @" + offset + " node[" + n.getType() + "]: " + given + " vs " + calcd;
                stats.addErr(msg);
                if (verbose) {
                    Lang.println(msg);
                }
            }

            // From here on n.getHash() is the recomputed hash, so duplicates are counted by
            // content rather than by stored value.
            if (nodeColls.containsKey(n.getHash())) {
                nodeColls.put(n.getHash(), nodeColls.get(n.getHash()) + 1);
            } else {
                nodeColls.put(n.getHash(), 1L);
            }
            nodeCount++;

            // Only Block buffers and Embedded blob buffers add to the byte totals; other blob
            // encodings add nothing here.
            switch (n.getType()) {

                case Block:
                    bytesInBlocks += ((NodeBlock) n).bufferSize();
                    break;

                case Blob:
                    NodeBlob nb = (NodeBlob) n;
                    switch (nb.getEncoding()) {
                        case Embedded:
                            bytesInBlobs += nb.bufferSize();
                            break;
                    }
                    break;

                case Index:
                    // Remembering the index makes any later node trigger the error at the top of
                    // the loop.
                    index = (NodeIndex) n;
                    break;
            }
        }

        long deleted = 0;
        if (index != null) {
            // The index must cover every node except itself; for example six nodes in the file,
            // one of them the index, require five entries.
            if (index.getEntries() != nodeCount - 1) {
                Lang.println(stats.addErr("Fail: index has " + index.getEntries() + " entries but should be " + (nodeCount - 1)));
            }
            // test all index entries
            for (Map.Entry<Hash, Long> e : offsets.entrySet()) {
                NodeIndex.IndexEntry ie = index.get(e.getKey());
                if (ie == null) {
                    Lang.println(stats.addErr("Fail: the node is missing in index: " + e.getKey()));
                } else {
                    if (ie.isDeleted()) {
                        deleted++;
                    }
                    if (!e.getValue().equals(ie.getOffset())) {
                        Lang.println(stats.addErr("Fail: the node offset(" + ie.getOffset() + ") in index is wrong: " + e.getKey() + ". Should be " + e.getValue()));
                    }
                }
            }

            // The running hash over the scanned node hashes must equal the hash the index stores
            // for its entries.
            if (Lang.memcmp(hc.getCurrentHash(), index.getEntriesHash()) != 0) {
                Lang.println(stats.addErr("Fail: index checksum mismatch, pack is probably corrupted"));
            } else {
                if (print) {
                    Lang.println("Ok: index entries " + index.getEntries() + " -> " + index.getEntriesHash());
                }
            }
        } else {
            // Without an index none of the index checks run, and validateBlobStreams returns an
            // empty list.
            Lang.println(stats.addErr("file has no index node, pack is probably truncated"));
        }

        // A hash seen n times adds n minus one; for example three copies of one node add two
        // collisions.
        long collisions = 0;
        for (Map.Entry<Hash, Long> e : nodeColls.entrySet()) {
            if (e.getValue() > 1) {
                Lang.println(stats.addErr("node " + e.getKey() + " exists " + e.getValue() + " times"));
                collisions += e.getValue() - 1;
            }
        }

        stats.setBytesInPack(packSize);
        stats.setNodesCount(nodeCount);
        stats.setBytesInBlocks(bytesInBlocks);
        stats.setBytesInBlobs(bytesInBlobs);
        stats.setFailsChkSums(nodesFails);
        stats.setNodes(nodeCounts);
        stats.setNodesDeleted(deleted);

        // setBlobStats derives the two blob failure counters that the summary below reads, so this
        // call must come before printing.
        stats.setBlobStats(validateBlobStreams(file, index));

        // print stats
        if (print) {
            Lang.println("=============");
            Lang.println("pack-size: {} bytes", packSize);
            Lang.println("nodes: {}", nodeCount);
            Lang.println("deleted nodes: {}", deleted);
            Lang.println("bytes in blocks: {} bytes", bytesInBlocks);
            Lang.println("bytes embedded in blobs: {} bytes", bytesInBlobs);
            // Reported checksum failures combine node hash mismatches and blob streams that ended
            // with CheckSumFailure.
            Lang.println("checksum failures: {}", nodesFails + stats.getFailsBlobStreamsChkSums());
            Lang.println("failed streams: {}", stats.getFailsBlobStreams());
            Lang.println("collisions: {}", collisions);
            for (NodeType e : nodeCounts.keySet()) {
                Lang.println("{}: {}", e, nodeCounts.get(e));
            }
        }


        return stats;
    }

    /**
     * Reads every Blob entry of the index back as a stream, using a reader with blob checksum
     * validation forced on, and records one StatsBlob per blob.
     */
    private List<StatsBlob> validateBlobStreams(RandomAccess file, NodeIndex index) throws IOException {
        // without an index there are no blob streams to look up
        if (index == null) {
            return new ArrayList<>();
        }
        // just read the blob streams to verify their checksum
        Options customOptions = new Options.OptionsBuilder(options).setValidateBlobChecksums(true).create();
        PackFileReader reader = PackFileReader.create(customOptions, file, index);
        BlobReader br = new BlobReader(customOptions, reader);
        List<StatsBlob> statsBlobs = new ArrayList<>();
        for (NodeIndex.IndexEntry e : index) {
            if (e.getType() == NodeType.Blob) {
                // A Blob entry that the index lists but the reader returns as null aborts the
                // whole check with IOException instead of being recorded.
                NodeBlob nodeBlob = (NodeBlob) reader.readNode(e.getHash());
                if (nodeBlob == null) {
                    throw new IOException("unexpected corruption");
                }

                StatsBlob statsBlob = new StatsBlob();
                statsBlob.setNodeHash(e.getHash());
                statsBlob.setStreamHash(nodeBlob.getStreamHash());



                try {
                    // The stream is read fully into a discarding output stream only to count its
                    // bytes and let the reader check its checksum.
                    long actualStreamSize = br.readStream(e.getHash(), r -> Streams.transfer(r, new Streams.NullOutputStream())).getValue();
                    // A length that differs from the size recorded in the blob node is thrown as a
                    // checksum mismatch, so it ends up as CheckSumFailure below.
                    if (actualStreamSize != nodeBlob.getStreamSize()) {
                        throw new ChecksumMismatchException(nodeBlob.getStreamSize(), actualStreamSize);
                    }
                    statsBlob.setStreamSize(actualStreamSize);
                    statsBlob.setStatus(BlobStatus.Ok);
                } catch (NodeNotFoundException ex) {
                    statsBlob.setStatus(BlobStatus.NodeMissing);
                } catch (ChecksumMismatchException ex) {
                    statsBlob.setStatus(BlobStatus.CheckSumFailure);
                }

                statsBlobs.add(statsBlob);
            }
        }

        return statsBlobs;
    }

    /**
     * Result of one fsck run: size counters, per-type node counts, the messages collected through
     * addErr and the per-blob results.
     */
    public static class Stats {
        private long bytesInBlobs;
        private long bytesInBlocks;
        private long bytesInPack;
        private long failsBlobStreams;
        private long failsBlobStreamsChkSums;
        private long failsChkSums;
        private long nodesCount;
        private long nodesDeleted;
        private Map<NodeType, Long> nodes = new HashMap<>();
        private List<String> errors = new ArrayList<>();
        private List<StatsBlob> blobStats = new ArrayList<>();

        public long getBytesInBlobs() {
            return bytesInBlobs;
        }

        public void setBytesInBlobs(long bytesInBlobs) {
            this.bytesInBlobs = bytesInBlobs;
        }

        public long getBytesInBlocks() {
            return bytesInBlocks;
        }

        public void setBytesInBlocks(long bytesInBlocks) {
            this.bytesInBlocks = bytesInBlocks;
        }

        public long getBytesInPack() {
            return bytesInPack;
        }

        public void setBytesInPack(long bytesInPack) {
            this.bytesInPack = bytesInPack;
        }

        public List<String> getErrors() {
            return errors;
        }

        public void setErrors(List<String> errors) {
            this.errors = errors;
        }

        public long getFailsChkSums() {
            return failsChkSums;
        }

        public void setFailsChkSums(long failsChkSums) {
            this.failsChkSums = failsChkSums;
        }

        public long getNodesDeleted() {
            return nodesDeleted;
        }

        public void setNodesDeleted(long nodesDeleted) {
            this.nodesDeleted = nodesDeleted;
        }

        public Map<NodeType, Long> getNodes() {
            return nodes;
        }

        public void setNodes(Map<NodeType, Long> nodes) {
            this.nodes = nodes;
        }

        public long getNodesCount() {
            return nodesCount;
        }

        public void setNodesCount(long nodesCount) {
            this.nodesCount = nodesCount;
        }

        /**
         * Records the message and returns it, so a caller can log and record in one expression.
         */
        String addErr(String msg) {
            errors.add(msg);
            return msg;
        }

        public List<StatsBlob> getBlobStats() {
            return blobStats;
        }

        /**
         * Besides storing the list, recomputes both blob failure counters from it; for statuses
         * Ok, NodeMissing and CheckSumFailure, failsBlobStreams becomes 2 and
         * failsBlobStreamsChkSums becomes 1.
         */
        public void setBlobStats(List<StatsBlob> blobStats) {
            this.blobStats = blobStats;
            failsBlobStreams = 0;
            failsBlobStreamsChkSums = 0;
            for (StatsBlob sb : blobStats) {
                if (sb.getStatus() != BlobStatus.Ok) {
                    failsBlobStreams++;
                }

                if (sb.getStatus() == BlobStatus.CheckSumFailure) {
                    failsBlobStreamsChkSums++;
                }
            }
        }

        public long getFailsBlobStreamsChkSums() {
            return failsBlobStreamsChkSums;
        }

        public long getFailsBlobStreams() {
            return failsBlobStreams;
        }

        /**
         * Blob streams with NodeMissing status do not affect this result; node checksum failures
         * are also added to errors, so the first test already catches them.
         */
        public boolean isOk() {
            return errors.size() == 0 && getFailsChkSums() == 0 && getFailsBlobStreamsChkSums() == 0;
        }

        @Override
        public String toString() {
            return "Stats{" +
                    "nodesDeleted=" + nodesDeleted +
                    ", nodesCount=" + nodesCount +
                    ", bytesInPack=" + bytesInPack +
                    ", bytesInBlocks=" + bytesInBlocks +
                    ", bytesInBlobs=" + bytesInBlobs +
                    ", failsChkSums=" + failsChkSums +
                    ", failsBlobStreams=" + failsBlobStreams +
                    ", failsBlobStreamsChkSums=" + failsBlobStreamsChkSums +
                    ", nodes=" + nodes +
                    ", errors=" + errors +
                    '}';
        }
    }

    /**
     * Outcome of reading one blob stream in validateBlobStreams.
     */
    public static enum BlobStatus {
        NodeMissing,
        CheckSumFailure,
        UnkownError,
        Ok
    }

    /**
     * One blob's result: the node and stream hashes taken from the blob node, the bytes actually
     * read, and the status; streamSize stays 0 unless the read succeeded.
     */
    public static class StatsBlob {
        private Hash nodeHash;
        private BlobStatus status;
        private Hash streamHash;
        private long streamSize;


        public Hash getNodeHash() {
            return nodeHash;
        }

        public void setNodeHash(Hash nodeHash) {
            this.nodeHash = nodeHash;
        }

        public BlobStatus getStatus() {
            return status;
        }

        public void setStatus(BlobStatus status) {
            this.status = status;
        }

        public Hash getStreamHash() {
            return streamHash;
        }

        public void setStreamHash(Hash streamHash) {
            this.streamHash = streamHash;
        }

        public long getStreamSize() {
            return streamSize;
        }

        public void setStreamSize(long streamSize) {
            this.streamSize = streamSize;
        }
    }
}
