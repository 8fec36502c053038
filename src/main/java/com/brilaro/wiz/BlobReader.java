package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeHashList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import std.ExceptionalFunction;
import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * Reader for {@link NodeBlob}s.
 */
public class BlobReader {
    static final byte[] BLOB_PREFIX = new byte[]{'b', 'l', 'o', 'b'};
    private final Options options;
    private final NodeReader nodeReader;

    /**
     * Creates a new blob reader.
     */
    public BlobReader(Options options, NodeReader nodeReader) {
        this.options = options;
        this.nodeReader = nodeReader;
    }

    /**
     * Reads the buffer as a stream with a temporary byte buffer for optimized pooled arrays or other stream based
     * implementations. Note, that enabling blob hash validation here is impossible as well as a HashList of blocks,
     * because those information does not exist here.
     *
     * @param buffer   the buffer, which usually represents an embedded blob.
     * @param receiver the stream receiver.
     * @param <R>      the return type.
     * @return the return value produced by the receiver.
     * @throws IOException
     */
    public <R> R readStream(DataBuffer buffer, ExceptionalFunction<R, InputStream, IOException> receiver) throws IOException {
        // The pooled array may be longer than the buffer, so every later step uses bufferSize
        // rather than b.length to bound the data.
        byte[] b = options.getArrayPool().alloc(buffer.bufferSize());
        buffer.bufferRead(0, b, 0, buffer.bufferSize());
        // The stream is capped at bufferSize so pool slack past the data is never exposed to the
        // receiver.
        ByteArrayInputStream in = new ByteArrayInputStream(b, 0, buffer.bufferSize());
        try {
            return receiver.apply(in);
        } finally {
            in.close();
            // The array goes back to the pool even when the receiver throws; the receiver must not
            // keep the stream or its bytes after returning.
            options.getArrayPool().free(b);
        }
    }

    /**
     * Reads a {@link NodeBlob} as a stream, either from its embedded data or from its referenced root node.
     *
     * @param blob     the blob.
     * @param receiver the stream receiver which returns a result value.
     * @param <R>      the return type for the reader
     * @return a stream info which contains the blob or the root node of it and the returned
     * value of the stream reader.
     * @throws IOException
     * @throws NodeNotFoundException
     */
    public <R> BlobWriter.StreamInfo<R> readStream(NodeBlob blob, ExceptionalFunction<R, InputStream, IOException> receiver) throws IOException, NodeNotFoundException, ChecksumMismatchException {
        switch (blob.getEncoding()) {
            case Reference:
                // Only referenced blobs carry a stream hash and size, so only this path can be
                // checked against them.
                return readStream(blob.getRootNode(), receiver, blob.getStreamHash(), blob.getStreamSize());
            case Embedded:
            case EmbeddedSnappy:
                // nothing to validate here
                R returnValue = readStream((DataBuffer) blob, receiver);
                return new BlobWriter.StreamInfo<>(blob, returnValue);
            default:
                throw new Panic();
        }
    }

    public <R> BlobWriter.StreamInfo<R> readStream(Hash hash, ExceptionalFunction<R, InputStream, IOException> receiver) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
        // A null expected hash turns checksum validation off; -1 becomes the stream's reported
        // available size.
        return readStream(hash, receiver, null, -1);
    }

    /**
     * Reads either a {@link NodeBlock}, a {@link NodeHashList} or a {@link NodeBlob} as a stream.
     *
     * @param hash     the hash to a block, hash list or blob.
     * @param receiver the stream receiver which returns a result value.
     * @param <R>      the return type for the reader
     * @return a stream info which contains the node itself or the root HashList or blob node of it and the returned
     * value of the stream reader.
     * @throws IOException
     * @throws NodeNotFoundException
     */
    private <R> BlobWriter.StreamInfo<R> readStream(Hash hash, ExceptionalFunction<R, InputStream, IOException> receiver, Hash expectedHash, long expectedSize) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
        // The hash may name a block, a hash list or a blob; each is streamed differently below.
        Node node = nodeReader.readNode(hash);

        if (node == null) {
            throw new NodeNotFoundException(hash);
        }

        switch (node.getType()) {
            case Block:
                R returnValue = readStream((DataBuffer) node, receiver);
                return new BlobWriter.StreamInfo<>(node, returnValue);
            case HashList:
                NodeHashList list = (NodeHashList) node;
                // Nested hash lists are flattened into one ordered list of block hashes, so the
                // stream reads blocks in tree order.
                ArrayList<Hash> dataBlocks = new ArrayList<>();
                for (int i = 0; i < list.getChildren(); i++) {
                    collectRecursively(list.getChild(i), dataBlocks);
                }

                DataBufferInputStream in = new DataBufferInputStream(options, nodeReader, dataBlocks, expectedSize);
                R r;
                try {
                    // The stream is closed even on failure, and getHash below only works once it
                    // is closed.
                    r = receiver.apply(in);
                } finally {
                    in.close();
                }

                // Validation runs after the receiver has finished, so a mismatch is reported only
                // after the receiver has already seen the data.
                if (options.isValidateBlobChecksums() && expectedHash != null) {
                    Hash blobHash = in.getHash();
                    long availableBytes = in.getReadBytes();
                    // The size is compared first because the hash also covers the byte count, so a
                    // short read would otherwise show up only as a hash mismatch.
                    if (expectedSize != availableBytes) {
                        throw new ChecksumMismatchException(expectedSize, availableBytes);
                    }

                    if (Lang.memcmp(blobHash, expectedHash) != 0) {
                        throw new ChecksumMismatchException(expectedHash, blobHash);
                    }
                }

                return new BlobWriter.StreamInfo<>(node, r);
            case Blob:
                //noinspection ConstantConditions
                return readStream((NodeBlob) node, receiver);
            default:
                // Any other node type cannot be streamed as blob data.
                throw new WrongNodeTypeException(NodeType.Blob, node.getType());
        }
    }

    /**
     * Appends block hashes depth first in child order; a missing node anywhere fails the whole
     * read.
     */
    private void collectRecursively(Hash hash, List<Hash> collected) throws IOException, NodeNotFoundException {
        // The type is checked before loading so a plain block is never read just to learn what it
        // is.
        NodeType type = nodeReader.getType(hash);
        if (type == null) {
            throw new NodeNotFoundException(hash);
        }
        switch (type) {
            case Block:
                collected.add(hash);
                return;
            case HashList:
                NodeHashList list = (NodeHashList) nodeReader.readNode(hash);
                if (list == null) {
                    throw new NodeNotFoundException(hash);
                }
                for (int i = 0; i < list.getChildren(); i++) {
                    collectRecursively(list.getChild(i), collected);
                }
                return;
            default:
                // Only blocks and hash lists may appear below a hash list.
                throw new Panic("node type not expected: " + hash + ": " + type);
        }
    }

    /**
     * A buffer of unknown source. Usually a buffer here is a {@link NodeBlock} or an embedded {@link NodeBlob}.
     */
    public interface DataBuffer {
        int bufferSize() throws IOException;

        /**
         * Reads data from the buffer into the destination buffer and returns the number of bytes actually read.
         */
        int bufferRead(int bufferOffset, byte[] dst, int byteOffset, int byteCount) throws IOException;
    }

    /**
     * Streams a sequence of block nodes one at a time, loading each only when the previous one is
     * used up, and hashes what it reads when validation is enabled.
     */
    public static class DataBufferInputStream extends InputStream {
        private final byte[] tmp = new byte[1];
        private final List<Hash> dataNodes;
        private final long available;
        private final NodeReader reader;
        private final Options options;
        private final HashCalculator hashCalculator;
        private long totalRead;
        private int idx;
        private boolean closed;
        private DataBuffer current;
        private int currentOffset;
        private Hash hash;

        public DataBufferInputStream(Options options, NodeReader reader, List<Hash> dataNodes, long available) {
            this.options = options;
            this.reader = reader;
            this.dataNodes = dataNodes;
            this.available = available;
            if (options.isValidateBlobChecksums()) {
                hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
                // The hash starts with the same prefix the writer uses, so the two hashes of the
                // same data agree.
                hashCalculator.update(BLOB_PREFIX);
            } else {
                hashCalculator = null;
            }
        }

        @Override
        public int read() throws IOException {
            // A single-byte read goes through the array path so hashing and counting happen in one
            // place.
            int r = read(tmp);
            if (r != 1) {
                // eof
                return -1;
            }

            // The byte is masked so values 128 to 255 are not returned as negative and confused
            // with end of stream.
            return tmp[0] & 0xff;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("already closed");
            }

            if (idx >= dataNodes.size()) {
                return -1;
            }

            if (current == null) {
                if (idx == dataNodes.size()) {
                    return -1;
                }
                Node node = reader.readNode(dataNodes.get(idx));
                if (node instanceof DataBuffer) {
                    current = (DataBuffer) node;
                } else {
                    if (node == null) {
                        throw new NodeNotFoundException(dataNodes.get(idx));
                    }

                    throw new IOException("expected a DataBuffer-node, but got " + node);
                }
            }

            // One call reads from the current block only, so it may return fewer than len bytes
            // even when more blocks follow.
            int read = current.bufferRead(currentOffset, b, off, len);
            totalRead += read;
            currentOffset += read;
            if (hashCalculator != null) {
                hashCalculator.update(b, off, read);
            }
            // When a block is used up, the next call loads the following block from the start.
            if (currentOffset == current.bufferSize()) {
                currentOffset = 0;
                idx++;
                current = null;
            }

            return read;
        }


        @Override
        public int available() throws IOException {
            // The value is capped so a blob over 2 GiB does not overflow int. It reports the
            // declared size, not the bytes left.
            return (int) Math.min(Integer.MAX_VALUE, available);
        }

        public long getAvailableBytes() {
            return available;
        }

        public long getReadBytes() {
            return totalRead;
        }

        @Override
        public void close() throws IOException {
            closed = true;
        }

        public Hash getHash() {
            if (hashCalculator == null) {
                throw new Panic("option 'validateBlobChecksums' is not active");
            }
            if (!closed) {
                throw new Panic("only available after close");
            }
            if (hash == null) {
                // The byte count is hashed last, after the data, matching the writer. The result
                // is cached so later calls do not extend the hash.
                hashCalculator.update(totalRead);

                hash = new Hash(hashCalculator.getHashBytes());
            }

            return hash;
        }

    }
}
