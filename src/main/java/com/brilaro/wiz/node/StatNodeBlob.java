/*
 * Reads the header of a blob node and checks that it has the plain uncompressed layout: hash,
 * size, compression id, stream hash and stream size, then the invariant part, whose first byte is
 * the encoding. Only a reference encoding has its hash read; any other encoding has the rest of
 * its invariant bytes skipped.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import java.io.DataInput;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * The stat of a {@link NodeBlob}: stream hash, stream size, encoding and the referenced root node,
 * without reading embedded data. The hash arrays are reused between reads.
 */
public final class StatNodeBlob extends StatNode {
    private byte[] hashBuf;
    private byte[] streamHashBuf;
    private byte[] refBuf;
    private long streamSize;
    private NodeBlob.DataEncoding encoding;

    void read(Options options, NodeType type, DataInput in) throws IOException {
        int hashLen = options.getHashAlgorithm().getSize();
        // Buffers are reallocated only when the hash size changes, so getReferenceHash can return
        // the same array across reads.
        if (hashBuf == null || hashBuf.length != hashLen) {
            hashBuf = new byte[hashLen];
            streamHashBuf = new byte[hashLen];
            refBuf = new byte[hashLen];
        }
        this.type = type;
        in.readFully(hashBuf);
        this.hash = new Hash(hashBuf);
        int sizeCompressed = in.readInt();
        Compression compression = Compression.fromId(in.readByte());
        // The payload must be exactly the stream hash plus an 8-byte stream size, e.g. 40 bytes
        // for a 32-byte hash; a compressed payload or one of any other size is refused.
        if (compression != Compression.None || sizeCompressed != hashLen + 8) {
            throw new IOException("unexpected blob layout: " + compression + ", " + sizeCompressed + " bytes");
        }
        in.readFully(streamHashBuf);
        streamSize = in.readLong();
        int invLen = in.readInt();
        // At least the encoding byte must be present; the other invLen - 1 bytes follow it.
        if (invLen < 1) {
            throw new IOException("invalid invariant length: " + invLen);
        }
        encoding = NodeBlob.DataEncoding.fromId(in.readByte());
        // A reference reads hashLen bytes into refBuf; for other encodings the count returned by
        // skipBytes is checked, so a short stream is reported instead of being ignored.
        if (encoding == NodeBlob.DataEncoding.Reference) {
            in.readFully(refBuf);
        } else if (in.skipBytes(invLen - 1) != invLen - 1) {
            throw new IOException("unexpected end of blob");
        }
    }

    public NodeBlob.DataEncoding getEncoding() {
        return encoding;
    }

    /**
     * The root node hash of a referenced blob (a reused array, copy it to keep it), otherwise null.
     */
    @Nullable
    public byte[] getReferenceHash() {
        return encoding == NodeBlob.DataEncoding.Reference ? refBuf : null;
    }
}
