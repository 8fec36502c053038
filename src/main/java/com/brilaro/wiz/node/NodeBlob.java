/*
 * Describes a binary stream by its hash and length, and holds either the hash of a root node that
 * carries the bytes or the bytes themselves. The static helpers compute the stream hash and the
 * node hash, and calculateHashEmbedded chains the two. The init methods fill the fields. onWrite
 * and onRead carry the stream hash and length, while the invariant methods carry an encoding byte
 * followed by either the root hash or the embedded bytes. The data field always holds uncompressed
 * bytes; Snappy is applied only while writing the invariant and undone while reading it.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.compression.Snappy;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * A blob represents a leaf node in the logical filesystem. It describes a binary stream by its
 * hash and length. The data is either referenced by a root node hash or, for small data,
 * embedded directly into the blob.
 */
public class NodeBlob extends AbsNode implements BlobReader.DataBuffer {

    /**
     * Prefix mixed into the hash of a binary stream.
     */
    private static final byte[] BLOB_PREFIX = {'b', 'l', 'o', 'b'};
    private Hash streamHash;
    private long streamLength;

    // invariant
    private Hash rootNode;
    /**
     * Decides which of rootNode and data is set: Reference sets rootNode and leaves data null, and
     * both embedded kinds do the reverse.
     */
    private DataEncoding encoding;
    /**
     * Uncompressed copy of the stream, even when the encoding is EmbeddedSnappy.
     */
    private byte[] data;


    /**
     * Hashes the stream first and then mixes in the same fields in the same order as
     * calculateHash, so the result equals calculateHash(options, hashBinaryStream(...), length).
     */
    public static Hash calculateHashEmbedded(Options options, byte[] data, int off, int length) {
        HashCalculator hc = Lang.getHashCalculator(options.getHashAlgorithm());

        hc.update(NodeType.Blob);
        Hash streamHash = hashBinaryStream(options, data, off, length);
        hc.update(streamHash);
        hc.update((long) length);
        // streamLength, streamHash
        hc.update(options.getHashAlgorithm().getSize() + 8);
        return new Hash(hc.getHashBytes());
    }

    /**
     * Mixes in the prefix, then the bytes, then their length as a long, so the same bytes always
     * give the same stream hash whatever node holds them.
     */
    public static Hash hashBinaryStream(Options options, byte[] data, int off, int length) {
        HashCalculator hc = Lang.getHashCalculator(options.getHashAlgorithm());
        hc.update(BLOB_PREFIX);
        hc.update(data, off, length);
        hc.update((long) length);
        return new Hash(hc.getHashBytes());
    }

    /**
     * Must keep the field order of calculateHashEmbedded, or the same blob would get two different
     * hashes.
     */
    public static Hash calculateHash(Options options, Hash streamHash, long streamLength) {
        HashCalculator hc = Lang.getHashCalculator(options.getHashAlgorithm());

        hc.update(NodeType.Blob);
        hc.update(streamHash);
        hc.update(streamLength);
        // streamLength, streamHash
        hc.update(options.getHashAlgorithm().getSize() + 8);
        return new Hash(hc.getHashBytes());
    }

    void initBlobReference(Hash streamHash, long streamLength, Hash root) {
        this.streamHash = streamHash;
        this.streamLength = streamLength;
        this.rootNode = root;
        this.encoding = DataEncoding.Reference;
        this.data = null;
    }

    /**
     * Initializes this blob by copying the given data. If the options say GZIP, AutoGZIP or Snappy,
     * the data is encoded using Snappy.
     */
    void initBlobEmbedded(byte[] data, int offset, int length) {
        // Repeats hashBinaryStream inline, so both paths give equal stream hashes.
        HashCalculator hc = Lang.getHashCalculator(getOptions().getHashAlgorithm());
        hc.update(BLOB_PREFIX);
        hc.update(data, offset, length);
        hc.update((long) length);
        this.streamHash = new Hash(hc.getHashBytes());
        this.streamLength = length;
        this.rootNode = null;
        // GZIP and AutoGZIP also map to Snappy. The bytes are copied uncompressed here and
        // compressed only in onWriteInvariant. Any other compression setting panics.
        switch (getOptions().getCompression()) {
            case GZIP:
            case AutoGZIP:
            case SNAPPY:
                this.encoding = DataEncoding.EmbeddedSnappy;
                this.data = Arrays.copyOfRange(data, offset, offset + length);
                break;
            case None:
                this.encoding = DataEncoding.Embedded;
                this.data = Arrays.copyOfRange(data, offset, offset + length);
                break;
            default:
                throw new Panic();
        }
    }

    @Override
    protected void onWrite(DataOutput output) throws IOException {
        // The field order must match onRead: the hash bytes, then the 8-byte length.
        Streams.writeBytes(output, streamHash);
        output.writeLong(streamLength);
    }

    @Override
    protected void onRead(DataInput input, int len) throws IOException {
        // The hash length is not stored in the stream; it comes from the options, so the same
        // algorithm must be configured for reading and writing.
        int hashLen = getOptions().getHashAlgorithm().getSize();
        byte[] tmp = new byte[hashLen];
        input.readFully(tmp);
        this.streamHash = new Hash(tmp);
        this.streamLength = input.readLong();
    }


    @Override
    protected void onWriteInvariant(DataOutput output) throws IOException {
        // The encoding id goes first because onReadInvariant reads it to choose how to parse the
        // rest.
        output.writeByte(encoding.getId());
        switch (encoding) {
            case Reference:
                Streams.writeBytes(output, rootNode);
                break;
            case Embedded:
                output.write(data);
                break;
            case EmbeddedSnappy:
                // The buffer is sized for the worst case, and only the first len bytes are
                // written. Compression runs again on every write.
                byte[] out = new byte[Snappy.getSnappy().getMaxCompressedLength(data.length)];
                int len = Snappy.getSnappy().compress(data, 0, data.length, out, 0);
                output.write(out, 0, len);
                break;
            default:
                throw new Panic();
        }
    }

    @Override
    protected void onReadInvariant(DataInput input, int len) throws IOException {
        // len includes the encoding byte, so anything below 1 cannot even hold it.
        if (len < 1) {
            throw new IOException("invalid invariant length: " + len);
        }
        // The id is used directly as an array index, so an unknown id, including a negative byte,
        // throws IndexOutOfBoundsException.
        encoding = DataEncoding.fromId(input.readByte());
        switch (encoding) {
            case Reference:
                byte[] tmp = new byte[getOptions().getHashAlgorithm().getSize()];
                input.readFully(tmp);
                this.rootNode = new Hash(tmp);
                this.data = null;
                break;
            case Embedded:
                this.rootNode = null;
                // The payload is everything after the encoding byte, e.g. len 11 gives 10 data
                // bytes.
                tmp = new byte[len - 1];
                input.readFully(tmp);
                this.data = tmp;
                break;
            case EmbeddedSnappy:
                this.rootNode = null;
                tmp = new byte[len - 1];
                input.readFully(tmp);
                // Decompressed at once, so data stays uncompressed for bufferRead and getSize.
                this.data = Snappy.getSnappy().uncompress(tmp, 0, tmp.length);
                break;
            default:
                throw new Panic();
        }
    }

    @Override
    public long getSize() {
        // Adds the uncompressed embedded length; reference blobs add nothing.
        return super.getSize() + (data == null ? 0 : data.length);
    }

    public Hash getStreamHash() {
        return streamHash;
    }

    public long getStreamSize() {
        return streamLength;
    }

    @Nullable
    public Hash getRootNode() {
        return rootNode;
    }

    public DataEncoding getEncoding() {
        return encoding;
    }

    @Override
    public int bufferRead(int offset, byte[] buf, int dstOffset, int len) throws IOException {
        switch (encoding) {
            case Embedded:
            case EmbeddedSnappy:
                // Copies no more than the bytes left after offset, e.g. 10 data bytes, offset 7
                // and len 5 give 3.
                int ulen = Math.min(len, data.length - offset);
                System.arraycopy(data, offset, buf, dstOffset, ulen);
                return ulen;
            case Reference:
                throw new Panic();
        }

        throw new Panic();
    }

    @Override
    public int bufferSize() throws IOException {
        switch (encoding) {
            case Embedded:
            case EmbeddedSnappy:
                return data.length;
            case Reference:
                throw new Panic();
        }
        throw new Panic();
    }


    /**
     * {@link DataEncoding#Embedded} or {@link DataEncoding#EmbeddedSnappy} only.
     */
    @Deprecated
    @Nullable
    public byte[] getData() {
        return data;
    }

    @Override
    protected boolean hasInvariantData() {
        // Always true, so every blob writes an invariant section.
        return true;
    }

    public enum DataEncoding {
        Reference(0), Embedded(1), EmbeddedSnappy(2);

        /**
         * Cached in declaration order, so an array index equals the id given in the constructor.
         */
        private static final DataEncoding[] VALUES = DataEncoding.values();
        private final int id;

        DataEncoding(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static DataEncoding fromId(int numId) throws IndexOutOfBoundsException {
            return VALUES[numId];
        }
    }
}
