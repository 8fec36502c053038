/*
 * Collects a stream written by a caller-supplied function into fixed-size blocks and stores it as
 * a blob, preferring nodes that already exist over writing new ones. writeStream runs the function
 * against a DataBufferOutputStream, closes it, and then either returns the embedded single-buffer
 * blob or builds a referencing blob from the collected block hashes. Before writing, it queries
 * the optional NodeReader by calculated hash: first for the whole blob, then per block and for the
 * hash list. The stream hash covers BlobReader.BLOB_PREFIX, every written byte and finally the
 * byte count. That is the same sequence BlobReader.DataBufferInputStream hashes when it validates
 * checksums.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeHashList;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * BlobWriter is able to write arbitrary sized blobs (streams) in an efficient way.
 */
public class BlobWriter {
    private final Options options;
    /**
     * May be null; every lookup path checks for this and then falls back to writing new nodes.
     */
    private final @Nullable NodeReader nodeReader;
    private final NodeWriter nodeWriter;
    private final FactoryNodes nodes;

    public BlobWriter(Options options, @Nullable NodeReader nodeReader, NodeWriter nodeWriter) {
        this.options = options;
        this.nodeReader = nodeReader;
        this.nodeWriter = nodeWriter;
        nodes = new FactoryNodes(options);
    }

    /**
     * The stream is closed in the finally block before any hash or block list is read, because
     * DataBufferOutputStream.getHash panics until close has run. Close also writes the final
     * partial block or the embedded blob.
     */
    public <R> StreamInfo<R> writeStream(ExceptionalFunction<R, OutputStream, IOException> writer) throws IOException {
        DataBufferOutputStream dos = new DataBufferOutputStream(options.getCompression());
        R r;
        try {
            r = writer.apply(dos);
        } finally {
            dos.close();
        }

        if (dos.getEmbeddingBlob() != null) {
            // store embedded memory buffer only
            return new StreamInfo<>(dos.getEmbeddingBlob(), r);
        }

        // try to create the blob without writing
        if (nodeReader != null) {
            // The blob hash depends only on the stream hash and length, so an identical earlier
            // blob can be found without writing anything.
            Hash hint = NodeBlob.calculateHash(options, dos.getHash(), dos.getWrittenBytes());
            NodeBlob hitBlob = (NodeBlob) nodeReader.readNode(hint);
            if (hitBlob != null) {
                // got you - NO WRITE
                return new StreamInfo<>(hitBlob, r);
            }
        }

        NodeBlob blob = writeAsList(dos.getHash(), dos.getWrittenBytes(), dos.getBlocks());
        return new StreamInfo<>(blob, r);
    }

    /**
     * The hash list node is looked up by its calculated hash and written only on a miss. The blob
     * then references the list by its hash.
     */
    private NodeBlob writeAsList(Hash hash, long written, List<Hash> blocks) throws IOException {
        NodeHashList list = null;
        if (nodeReader != null) {
            Hash hint = NodeHashList.calculateHash(options, blocks);

            list = (NodeHashList) nodeReader.readNode(hint);
        }

        if (list == null) {
            list = nodeWriter.writeHashList(blocks);
        }

        return nodeWriter.writeBlob(hash, written, list.getHash());
    }

    private NodeBlob writeAsTree(List<Hash> blocks) throws IOException {
        throw new Panic("TODO: not yet implemented");
    }

    /**
     * Pairs the resulting node with the value the stream function returned. On the writing side
     * the node is the embedded blob, an already stored blob, or the newly written blob.
     */
    public static final class StreamInfo<R> {
        private final Node node;
        private final R value;

        public StreamInfo(Node node, R value) {
            this.node = node;
            this.value = value;
        }

        public Node getNode() {
            return node;
        }

        public R getValue() {
            return value;
        }
    }

    /**
     * Accumulates bytes in a pooled buffer of options.getMaxBlockSize() bytes. A full buffer is
     * turned into a block only when the next byte arrives, so the buffer is never empty while data
     * is pending. It must be closed before getHash, getBlocks or getEmbeddingBlob give final
     * results.
     */
    class DataBufferOutputStream extends OutputStream {
        private final byte[] tmp = new byte[1];
        private final HashCalculator hashCalculator;
        private final List<Hash> blocks;
        private int bufferSize;
        private byte[] buffer;
        private long written;
        private boolean closed;
        private final boolean needsToFreeThreadPool;
        private final ExecutorService exec;
        private Compression compression;
        private NodeBlob embeddingBlob;
        private Hash hash;

        /**
         * Seeding the hash with BLOB_PREFIX keeps it equal to the reader's checksum. The buffer
         * comes from the array pool and is returned in close.
         */
        DataBufferOutputStream(Compression compression) {
            this.compression = compression;
            hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
            hashCalculator.update(BlobReader.BLOB_PREFIX);
            blocks = new ArrayList<>();
            buffer = options.getArrayPool().alloc(options.getMaxBlockSize());

            // Only a pool created here is shut down in close; a pool supplied through the options
            // stays open for its owner.
            needsToFreeThreadPool = options.isMultithreaded() && options.getThreadPoolWrite() == null;
            exec = options.isMultithreaded() ?
                    (options.getThreadPoolWrite() == null ? Executors.newFixedThreadPool(1) : options.getThreadPoolWrite())
                    : null;

        }

        @Override
        public void write(int b) throws IOException {
            tmp[0] = (byte) b;
            write(tmp);
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (options.isMultithreaded()) {
                writeMT(b, off, len);
            } else {
                writeST(b, off, len);
            }
        }

        /**
         * The hash update runs as a job while this thread copies bytes into the buffer. Waiting on
         * the future before returning means the next write cannot submit its update before this
         * one finished, so hash input keeps the write order. Interruption or a failed job surfaces
         * as an IOException.
         */
        private void writeMT(byte[] b, int off, int len) throws IOException {
            // fork job
            if (closed) {
                throw new IOException("already closed");
            }

            int start = off;
            Future<?> future = exec.submit(() -> {
                hashCalculator.update(b, start, len);
            });

            written += len;

            int end = off + len;
            // Example with a max block size of 4 and 10 bytes written: the 5th and 9th bytes each
            // trigger a flush. That leaves two block hashes and 2 bytes in the buffer for close to
            // store.
            for (; off < end; off++) {
                if (bufferSize == options.getMaxBlockSize()) {
                    flushBuffer();
                }
                buffer[bufferSize++] = b[off];
            }

            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IOException(e);
            }
        }

        public void writeST(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("already closed");
            }

            hashCalculator.update(b, off, len);

            written += len;
            int end = off + len;
            for (; off < end; off++) {
                if (bufferSize == options.getMaxBlockSize()) {
                    flushBuffer();
                }
                buffer[bufferSize++] = b[off];
            }

        }

        /**
         * An identical block already in this blob or in the store is only referenced by hash.
         * Otherwise the buffered node is written. Either way the buffer is reset to 0 afterwards.
         */
        private void flushBuffer() throws IOException {
            ExistingNode<NodeBlock> existing = getExistingBlockHashForBuffer();
            if (existing.exists()) {
                bufferSize = 0;
                blocks.add(existing.getNode().getNode().getHash());
                return;
            }

            byte[] tmp;
            if (bufferSize == buffer.length) {
                tmp = buffer;
            } else {
                tmp = new byte[bufferSize];
                System.arraycopy(buffer, 0, tmp, 0, tmp.length);
            }

            NodeBlock block = nodeWriter.writeNode(existing.getNode());
            // After the first written block, AutoGZIP is replaced by that block's actual
            // compression, so later blocks are buffered with it.
            if (compression == Compression.AutoGZIP) {
                // keep the compression chosen for the first written block
                compression = block.getCompression();
            }

            blocks.add(block.getHash());

            bufferSize = 0;
        }

        /**
         * Builds the block node in memory once so its hash can be checked. The caller can then
         * write that same buffered node on a miss without building it again.
         */
        private ExistingNode<NodeBlock> getExistingBlockHashForBuffer() throws IOException {
            BufferedNode<NodeBlock> buffered = nodes.bufferBlock(compression, buffer, bufferSize);

            // first: lets assume that there is a hit within the current list
            Hash hash = buffered.getNode().getHash();
            for (int i = 0; i < blocks.size(); i++) {
                if (blocks.get(i).equals(hash)) {
                    return new ExistingNode<>(buffered, true);
                }
            }

            // maybe we have a hit over the nodeReader here
            if (nodeReader != null) {
                // A stored node under this hash that is not a Block is treated as a collision and
                // panics rather than being reused.
                NodeType type = nodeReader.getType(hash);
                if (type != null) {
                    if (type != NodeType.Block) {
                        throw new Panic("detected a hash collision: " + hash + " -> " + type + " but expected " + NodeType.Block);
                    }
                    return new ExistingNode<>(buffered, true);
                }
            }

            return new ExistingNode<>(buffered, false);
        }

        /**
         * Returns the hash of an already stored embedded blob holding exactly the buffered bytes,
         * or null when there is no reader or no match.
         */
        @Nullable
        private Hash getExistingBlobHashForBuffer() throws IOException {
            if (nodeReader != null) {

                Hash hash = NodeBlob.calculateHashEmbedded(options, buffer, 0, bufferSize);
                NodeType type = nodeReader.getType(hash);
                if (type != null) {
                    if (type != NodeType.Blob) {
                        throw new Panic("detected a hash collision: " + hash + " -> " + type + " but expected " + NodeType.Blob);
                    }
                    return hash;
                }
            }

            return null;
        }

        /**
         * Closing twice is a no-op. With embedding enabled, a stream that never filled more than
         * one buffer becomes a single embedded blob; exactly max-block-size bytes also qualifies,
         * since flushing is lazy. Otherwise the remaining buffer is stored as the last block,
         * which holds zero bytes when nothing was written and embedding is off.
         */
        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }

            if (exec != null && needsToFreeThreadPool) {
                exec.shutdown();
            }

            if (blocks.isEmpty() && options.isEmbeddSingleBlock()) {
                Hash existingBlobHash = getExistingBlobHashForBuffer();
                if (existingBlobHash != null) {
                    // lookup the existing blob
                    embeddingBlob = (NodeBlob) nodeReader.readNode(existingBlobHash);
                } else {
                    embeddingBlob = nodeWriter.writeBlob(buffer, 0, bufferSize);
                }
            } else {
                ExistingNode<NodeBlock> existing = getExistingBlockHashForBuffer();
                if (existing.exists()) {
                    blocks.add(existing.getNode().getNode().getHash());
                } else {
                    NodeBlock block = nodeWriter.writeNode(existing.getNode());
                    blocks.add(block.getHash());
                }
            }

            bufferSize = 0;
            closed = true;
            options.getArrayPool().free(buffer);
            buffer = null;

        }

        @Nullable
        private NodeBlob getEmbeddingBlob() {
            return embeddingBlob;
        }

        public List<Hash> getBlocks() {
            return blocks;
        }

        public long getWrittenBytes() {
            return written;
        }

        /**
         * The byte count is appended once and the result cached, so repeated calls return the same
         * hash instead of hashing the length again.
         */
        public Hash getHash() {
            if (!closed) {
                throw new Panic("not yet closed");
            }

            if (hash == null) {
                hashCalculator.update(written);
                hash = new Hash(hashCalculator.getHashBytes());
            }

            return hash;
        }
    }

    /**
     * Carries the buffered node together with whether its hash was found, so callers either add
     * the known hash or write the buffered node.
     */
    private static class ExistingNode<N extends Node> {
        private final BufferedNode<N> node;
        private final boolean exists;

        ExistingNode(BufferedNode<N> node, boolean exists) {
            this.node = node;
            this.exists = exists;
        }

        public BufferedNode<N> getNode() {
            return node;
        }

        public boolean exists() {
            return exists;
        }
    }
}
